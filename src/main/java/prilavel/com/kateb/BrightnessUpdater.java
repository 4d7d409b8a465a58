package prilavel.com.kateb;

import android.view.WindowManager;

final class BrightnessUpdater implements Runnable {
   @Override
   public final void run() {
      WindowManager.LayoutParams attributes = AppState.instance.getWindow().getAttributes();
      attributes.screenBrightness = (float)KatebPanel.level / 100.0F;
      AppState.instance.getWindow().setAttributes(attributes);
   }
}
