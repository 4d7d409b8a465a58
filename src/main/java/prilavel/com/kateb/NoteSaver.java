/*
 * Writes a string to a timestamped text file in a folder on external storage, returning 0 on
 * success and -1 on failure. Callers set the text, page number and note flag with setData, then
 * call save. save resolves the storage root once and creates the folder, and writeFile then builds
 * the name and writes the content as UTF-16LE.
 */
package prilavel.com.kateb;

import android.os.Environment;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class NoteSaver {
    private int pageNumber;
    private String content;
    private boolean isNote;
    /**
     * Storage root, cached after the first successful lookup; empty means it is not yet resolved.
     */
    public static String basePath = "";
    private String timestamp;

    /**
     * Left-pads to two characters, so 7 gives "07"; longer numbers are returned unchanged.
     */
    private static String twoDigits(int value) {
        String text = Integer.toString(value);

        for(int length = text.length(); length < 2; ++length) {
            text = "0" + text;
        }

        return text;
    }

    private byte writeFile() {
        int result;
        try {
            // The time is taken in a fixed GMT+3:30 zone, whatever the device's zone.
            TimeZone timeZone = TimeZone.getTimeZone("GMT+3:30");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(timeZone);
            calendar.setTime(new Date());
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);
            // HOUR runs from 0 to 11, so adding 12 for PM gives an hour from 0 to 23.
            if(calendar.get(Calendar.AM_PM) == Calendar.PM) {
                hour += 12;
            }

            if(minute >= 60) {
                minute -= 60;
                ++hour;
            }

            int dayHour = hour >= 24 ? hour - 24 : hour;
            // The stamp has the form yyyyMMdd-HHmmss.
            this.timestamp = year + twoDigits(month) + twoDigits(day) + "-" + twoDigits(dayHour) + twoDigits(minute) + twoDigits(second);
            // Notes are named Note_ followed by the stamp, other text Page, the page number, _ and
            // the stamp, both with .txt in the app folder.
            File file = new File(this.isNote ? basePath + "/" + AppState.appDir + "/Note_" + this.timestamp + ".txt"
                    : basePath + "/" + AppState.appDir + "/Page" + this.pageNumber + "_" + this.timestamp + ".txt");
            // An existing file with the same name is deleted and recreated, so its content is
            // replaced.
            if(file.exists()) {
                Log.v("Deleting Dir done", file.delete() + "ly");
            }

            Log.v("Create new file done", file.createNewFile() + "ly");
            DataOutputStream stream = new DataOutputStream(new FileOutputStream(file));
            // UTF-16LE byte order mark, then each character low byte first.
            stream.write(255);
            stream.write(254);

            for(int i = 0; i < this.content.length(); ++i) {
                char ch = this.content.charAt(i);
                // Each char is written low byte first, then high byte, so 0x0628 becomes 0x28,
                // 0x06.
                stream.writeByte(ch % 256);
                stream.writeByte(ch / 256);
            }

            stream.close();
            result = 0;
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }

        return (byte)result;
    }

    public final byte save() {
        if(basePath.length() == 0) {
            int mounted;
            // Without mounted external storage, save returns -1 and basePath stays empty, so the
            // next call checks again.
            if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                mounted = 0;
            } else {
                basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                mounted = 1;
            }

            if(mounted == 0) {
                return -1;
            }
        }

        File directory = new File(basePath + "/" + AppState.appDir);
        if(!directory.exists()) {
            Log.v("Making Dir done", directory.mkdirs() + "ly");
        }

        return this.writeFile();
    }

    public final void setData(String content, int pageNumber, boolean isNote) {
        this.content = content;
        this.pageNumber = pageNumber;
        this.isNote = isNote;
    }
}
