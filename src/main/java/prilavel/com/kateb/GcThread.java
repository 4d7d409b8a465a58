/*
 * Background thread that, every four seconds, asks the runtime for a garbage collection. While
 * KatebPanel is enabled with a positive level, it reapplies brightness on the UI thread whenever
 * the level changes and keeps the screen on with a timed wake lock. The constructor reads
 * AppState.activity, so that activity must be set before the thread is created.
 */
package prilavel.com.kateb;

import android.app.Activity;
import android.os.PowerManager;

//------------------------------------------------------------------------------
public final class GcThread
		extends Thread
{
	private int lastLevel = -1;
	private boolean running = true;
	private PowerManager.WakeLock wakeLock = null;
	private PowerManager powerManager = null;

	public GcThread()
	{
		super();
		if (powerManager == null)
			powerManager = (PowerManager) AppState.activity.getSystemService(Activity.POWER_SERVICE);
		if (wakeLock == null)
		{
			// A screen-bright wake lock with reference counting; each acquire in run carries its
			// own timeout.
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "My Tag");
			wakeLock.setReferenceCounted(true);
		}
		// Set the thread name
		setName("GCThread");
	}

	//-------------------------------------------
	public void run()
	{
		while (true)
		{
			try
			{
				Runtime.getRuntime().gc();
				if (KatebPanel.enabled && KatebPanel.level > 0)
				{
					if (KatebPanel.level != lastLevel)
					{
						lastLevel = KatebPanel.level;
						// Brightness is applied on the UI thread and only when the level differs
						// from the last one seen.
						AppState.activity.runOnUiThread(new BrightnessUpdater());
					}
					// The 4000 ms timeout matches the sleep, so the lock is renewed each pass
					// while the panel condition holds and lapses about four seconds after it
					// stops.
					wakeLock.acquire(4000);
				}
				sleep(4000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				// An interrupt during sleep ends the loop and the thread.
				break;
			}
			if (!running) break;
		}
	}
}
