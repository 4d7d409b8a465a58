package prilavel.com.kateb;

import android.app.Activity;
import android.os.PowerManager;

//------------------------------------------------------------------------------
public final class GcThread
		extends Thread
{
	private int lastValue = -1;
	private boolean running = true;
	private PowerManager.WakeLock wl = null;
	private PowerManager pm = null;

	public GcThread()
	{
		super();
		if (pm == null)
			pm = (PowerManager) AppState.activity.getSystemService(Activity.POWER_SERVICE);
		if (wl == null)
		{
			// Reference counted, so each timed acquire below is released on its own timeout.
			wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "My Tag");
			wl.setReferenceCounted(true);
		}
		// Set the thread name
		setName("GCThread");
	}

	//-------------------------------------------
	public void run()
	{
		// Runs every 4 s. While the panel is enabled with a level above 0, each 4 s wake lock
		// matches the sleep so the screen stays lit. The UI update runs only when the level
		// changes. An interrupt ends the loop.
		while (true)
		{
			try
			{
				Runtime.getRuntime().gc();
				if (KatebPanel.enabled && KatebPanel.level > 0)
				{
					if (KatebPanel.level != lastValue)
					{
						lastValue = KatebPanel.level;
						AppState.activity.runOnUiThread(new BrightnessUpdater());
					}
					wl.acquire(4000);
				}
				sleep(4000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				break;
			}
			if (!running) break;
		}
	}
}
