/*
 * Runs once the splash ends: it enables gestures, finishes the progress display, builds the main
 * menu and then picks the first screen. On a first run with activation mode 1 it shows an SMS
 * compose screen. Otherwise it clears the first-run flag and shows the main menu if the date gate
 * allows it, or else saves the blocked state and shows an alert.
 */
package prilavel.com.kateb;

final class AfterSplashTask implements Runnable {
    private SplashView owner;

    AfterSplashTask(SplashView splash) {
        owner = splash;
    }

    public final void run() {
        GestureDetector.enabled = true;
        AppState.activity.progress.finish();
        AppState.activity.mainMenu = new MainMenuView();
        AppState.activity.mainMenu.initGame();
        // Bit 8 of the gate mode turns the date check off entirely.
        boolean calendarDisabled = (DateRangeGate.mode & 8) == 8;
        if (!DateRangeGate.active && !calendarDisabled) {
            new DateRangeGate();
        }
        if (AppState.firstRun == 1 && !calendarDisabled) {
            DateRangeGate.updateToday();
        }
        if (AppState.firstRun == 1 && AppState.activationMode == 1) {
            String deviceId = ActivationManager.readDeviceId();
            SmsComposeView smsScreen = new SmsComposeView();
            smsScreen.init(new StringBuilder().append("KatebVer2").append(AppState.productCode)
                    .append("@").append(deviceId).toString(), owner, true);
            AppState.activity.showScreen(smsScreen);
        } else {
            AppState.firstRun = 0;
            if (!DateRangeGate.active && (calendarDisabled || DateRangeGate.isAllowed())) {
                AppState.activity.showScreen(AppState.activity.mainMenu);
            } else {
                // The blocked flag is saved first, so the gate stays active after a restart.
                DateRangeGate.active = true;
                new StateStore().save();
                AppState.activity.showScreen(new AlertScreen(AppState.activity));
            }
        }
    }
}
