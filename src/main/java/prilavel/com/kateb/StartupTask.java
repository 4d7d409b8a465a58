package prilavel.com.kateb;

final class StartupTask implements Runnable {

    @Override
    public final void run() {
        // The source and initialized flags are set before the state is first saved. The device id is
        // read between the two saves.
        ActivationManager.deviceIdSource = 1;
        ActivationManager.initialized = true;
        (new StateStore()).save();

        ActivationManager.readDeviceId();
        (new StateStore()).save();
    }
}
