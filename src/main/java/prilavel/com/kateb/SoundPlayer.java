package prilavel.com.kateb;

import android.media.MediaPlayer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class SoundPlayer implements MediaPlayer.OnCompletionListener {
	public MediaPlayer player;
	private byte[] audioData;
	private int duration = 0;

	/**
	 * Every call overwrites the same Temp.dat cache file. Returns null if writing or reopening it
	 * fails.
	 */
	private static FileInputStream writeTempFile(byte[] data) {
		FileInputStream fileInput = null;
		try {
			File tempFile = new File(AppState.activity.getCacheDir().getAbsolutePath() + "/Temp.dat");

			try (BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream(tempFile))) {
				bos.write(data, 0, data.length);
			}

			fileInput = new FileInputStream(tempFile);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return fileInput;
	}

	public final void play() {
		try {
			if (audioData != null) {
				// Releases the previous player before a new one replaces it.
				if (player != null) {
					stop();
				}
				player = null;
				player = new MediaPlayer();
				FileInputStream fis = writeTempFile(audioData);
				if (fis == null)
					throw new IOException("Temp.dat could not be written");

				player.setDataSource(fis.getFD());
				// The player holds its own copy of the descriptor.
				fis.close();
				player.prepare();

				// MediaPlayer.getDuration reports milliseconds; the duration is kept in seconds.
				duration = player.getDuration() / 1000;
				setVolume(VolumeSlider.level);

				player.setOnCompletionListener(this);
				player.start();
			}
		} catch (IOException ioe) {
			stop();
			AppState.activity.pageView.showNotice();
			ioe.printStackTrace();
		}
	}

	public final void loadTrack(int audioId) {
		try {
			// Cleared first, so a failed load leaves audioData null and play does nothing.
			audioData = null;
			audioData = ArrayUtil.decodeBytes("mth.da/3/" + audioId);
		} catch (SecurityException e) {
			stop();
		} catch (Exception e) {
			stop();
			System.out.println(e.getMessage());
		}
	}

	public final void stop() {
		try {
			if (player != null) {
				player.stop();
				player.release();
				// Nulling the field makes setVolume and later stop calls no-ops until play creates
				// a new player.
				player = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// A player whose data failed to load cannot stop; it is released all the same, so
			// that callers do not take it for a playing one.
			player.release();
			player = null;
		}
	}

	public final void setVolume(int level) {
		if (player != null) {
			// The level 0-100 becomes MediaPlayer's 0.0-1.0 for both channels.
			player.setVolume(level / 100f, level / 100f);
		}
	}

	public final int getDuration() {
		return this.duration;
	}

	@Override
	public final void onCompletion(MediaPlayer mp) {
		AppState.activity.pageView.onTrackComplete();
	}
}
