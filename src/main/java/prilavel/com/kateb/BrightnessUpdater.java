/*
 * Sets the activity window's screen brightness to KatebPanel.level divided by 100, then writes the
 * attributes back so the change applies.
 */
package prilavel.com.kateb;

import android.view.WindowManager;

final class BrightnessUpdater implements Runnable {
   @Override
   public final void run() {
      WindowManager.LayoutParams attributes = AppState.activity.getWindow().getAttributes();
      attributes.screenBrightness = KatebPanel.level / 100.0F;
      AppState.activity.getWindow().setAttributes(attributes);
   }
}
