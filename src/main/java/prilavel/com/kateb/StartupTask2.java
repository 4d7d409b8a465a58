package prilavel.com.kateb;

/**
 * Runs after the splash. It enables gestures, finishes the loader and builds the main menu, then
 * picks the first screen.
 */
final class StartupTask2 implements Runnable {
    private SplashView owner;

    StartupTask2(SplashView d) {
        owner = d;
    }

    public final void run() {
        GestureDetector.enabled = true;
        Globals.activity.loader.finish();
        Globals.activity.mainMenu = new MainMenuView();
        Globals.activity.mainMenu.init();
        SplashView outer = owner;
        // Bit 8 of the mode switches the date checks off.
        boolean calendarDisabled = (DateRangeGate.mode & 8) == 8;
        if (!DateRangeGate.active && !calendarDisabled) {
            new DateRangeGate();
        }
        if (Globals.firstRun == 1 && !calendarDisabled) {
            DateRangeGate.updateToday();
        }
        // On the first run in activation mode 1, this opens an SMS screen built from the product
        // code and device id. firstRun stays 1 on this path.
        if (Globals.firstRun == 1 && Globals.activationMode == 1) {
            String deviceId = DeviceInfo.getDeviceId();
            SmsComposeView smsScreen = new SmsComposeView();
            smsScreen.init(new StringBuilder().append("KatebVer2").append(Globals.productCode)
                    .append("@").append(deviceId).toString(), outer, true);
            Globals.activity.setScreen(smsScreen);
        } else {
            if (Globals.firstRun == 1) {
            }
            Globals.firstRun = 0;
            // The main menu opens only when the gate is inactive and the checks are either off or
            // allowed. Otherwise the gate is marked active and an alert is shown.
            if (!DateRangeGate.active && (calendarDisabled || DateRangeGate.isAllowed())) {
                Globals.activity.setScreen(Globals.activity.mainMenu);
            } else {
                DateRangeGate.active = true;
                Launcher launcher = new Launcher();
                launcher.start();
                Globals.activity.setScreen(new AlertScreen(Globals.activity));
            }
        }
    }
}
