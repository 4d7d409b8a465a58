package prilavel.com.kateb;

final class SplashSkipTask implements Runnable {
    private SplashView host; // Target SplashView

    SplashSkipTask(SplashView splash) {
        host = splash;
    }

    // --- Run task: mark the animation done and advance to the next page ---
    @Override
    public final void run() {
        // animationDone is set first, so advancePage sees the animation as finished.
        host.animationDone = true;
        host.advancePage();
    }
}
