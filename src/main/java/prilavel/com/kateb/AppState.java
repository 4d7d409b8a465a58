package prilavel.com.kateb;

/**
 * The app's static state, shared by every screen, and the running activity.
 */
public final class AppState {
    public static Kateb activity;
}
