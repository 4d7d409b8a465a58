package prilavel.com.kateb;

import android.graphics.Bitmap;

/**
 * The app's static state, shared by every screen, and the running activity.
 */
public final class AppState {
    public static Kateb activity;

    // Screen size and the full-screen back buffer every screen paints into.
    public static int screenWidth, screenHeight;
    public static Bitmap screenBitmap;
    public static boolean landscape;

    // Size-dependent settings, set by ArrayUtil.init() from the screen size.
    public static byte sizeMode;
    public static int margin, sideMargin, topMargin;

    // The small keyboard icon, built by the main menu on touch screens.
    public static Bitmap iconBitmap;
    // True when only the single UI font sheet is loaded.
    public static boolean singleFontSheet = true;

    // Text direction: of the current record, of the book, of the UI language, of the list or
    // dialog being drawn, and the temporary override around a draw.
    public static boolean recordRtl;
    public static boolean rightToLeft = true;
    public static boolean languageRtl = true;
    public static boolean nativeRtl;
    public static boolean reverseText;
    // Glyph row 0 (else 2) for the page counter.
    public static boolean centerText;

    public static String dbSuffix = "";
    public static String appDir = "Kateb";
    public static byte fontSet;
    public static int totalRecords;
    public static int lastBookId = 1;
    public static byte firstRun = 1;

    public static byte activated;
    public static byte activationMode;
    public static String productCode = "";
    // Where SMS requests go: the emulator's own number (a test setting, no subscriber's).
    public static String defaultDestination = "5554";

    public static byte audioStripEnabled = 1;
    public static byte musicEnabled = 1, soundMode = 1;
    public static byte levelOptionFlag = 1, toggleOptionFlag = 1;

    public static byte halfBorderWidth;
    public static int invertedX, invertedY, normalX, normalY;
}
