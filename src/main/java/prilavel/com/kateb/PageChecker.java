/*
 * Looks up a one-byte flag for each page in a bundled info asset. A page counts as marked only if
 * its byte equals 1, and any read error gives false.
 */
package prilavel.com.kateb;

import java.io.InputStream;

public final class PageChecker {
    public static boolean enabled = false;

    public static boolean isPageMarked(int num) {
        boolean result = true;
        System.out.println(" page Num " + num);
        try {
            InputStream info = AppState.activity.getAssets().open("mth.da/3/info");
            // Pages are 1-based, so page 1 reads byte 0. Past the end of the asset, read() returns
            // -1, which gives false.
            info.skip(num - 1);
            int val = info.read();
            info.close();
            result = val == 1;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
}
