/*
 * Plays a bundled music asset in a loop. load() reads the whole asset into memory, writes it to a
 * cache file and gives that file's descriptor to a new MediaPlayer, so load must run before play.
 * stop() releases the player and clears the field, and both play() and the completion callback
 * fall back to it. Volume is applied when loading and by setVolume.
 */
package prilavel.com.kateb;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MusicPlayer implements MediaPlayer.OnCompletionListener {
    private MediaPlayer player;

    /**
     * Each call overwrites the same Music.dat in the cache directory. Returns null if writing or
     * reopening the file fails.
     */
    private static FileInputStream writeTempFile(byte[] data) {
        FileInputStream fis = null;
        try {
            File temp = new File(AppState.activity.getCacheDir().getAbsolutePath() + "/Music.dat");
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(temp))) {
                bos.write(data, 0, data.length);
            }
            fis = new FileInputStream(temp);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fis;
    }

    public final void play() {
        try {
            // If load failed or stop already ran, player is null, so start throws; the catch then
            // calls stop, which does nothing on null.
            player.start();
        } catch (Exception e) {
            stop();
        }
    }

    public final void setVolume(int vol) {
        if (player != null) {
            // Maps a 0–100 level to MediaPlayer's 0.0–1.0 range, for example 75 gives 0.75, and
            // sets both channels the same.
            float volume = vol / 100.0F;
            player.setVolume(volume, volume);
        }
    }

    public final void stop() {
        try {
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void load() {
        try {
            // Releases any earlier player before building a new one.
            stop();
            InputStream is = AppState.activity.getAssets().open("mth.da/mus");
            // The buffer is sized from available(), and a single read fills it.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer, 0, size);
            is.close();
            FileInputStream fis = writeTempFile(buffer);
            if (fis == null)
                throw new IOException("Music.dat could not be written");
            player = new MediaPlayer();
            player.setDataSource(fis.getFD());
            // The player holds its own copy of the descriptor.
            fis.close();
            player.setOnCompletionListener(this);
            player.prepare();
            // Looping is set after prepare(), so the track restarts on its own instead of ending.
            player.setLooping(true);
            if (player != null) {
                setVolume(VolumeSlider.level);
            }
        } catch (IOException e) {
            // On any I/O failure a partly built player is released, which leaves player null.
            stop();
            Log.v("IOException: ", e.getMessage());
        }
    }

    public final void onCompletion(MediaPlayer mp) {
        System.out.println("end sound");
        stop();
    }
}
