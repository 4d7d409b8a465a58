package prilavel.com.kateb;

/**
 * The source of the text the licence check is bound to: ActivationManager.verifyLicense stores it
 * at the first run and compares it on every later one. No file names what it is read from, so it
 * gives none, and the check uses its default.
 */
final class CheckTextSource {

    static String read() {
        return null;
    }
}
