/*
 * Font-set picker: a list of names read from the "fontsets" storage block, above a preview strip
 * drawn with the current font set. initLayout records the current font set and colors, sizes the
 * preview, fills the list and draws. Moving the selection applies the chosen set at once and
 * redraws. Key codes -22, 2 and 4 put back the recorded settings.
 */
package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public final class TextPageRenderer {

    private BaseView host;
    private Bitmap bitmap;
    private PagedListView fontSetList;
    /**
     * These three saved values are taken in initLayout and used only when handleKey restores the
     * earlier settings.
     */
    private byte savedFontSet;
    private int savedSecondaryColor;
    private int savedPrimaryColor;

    public TextPageRenderer(final BaseView parent) {
        host = parent;
        fontSetList = AppState.activity.listView;
        initLayout();
    }

    private void drawPage() {
        Canvas canvas = new Canvas(AppState.screenBitmap);
        AppState.activity.mainMenu.drawFrame(canvas, false);
        AppState.activity.screenFrame.drawTitle(canvas, 9);
        AppState.activity.screenFrame.drawSoftKeys(canvas, (byte) 5, (byte) 0, (byte) 3);
        fontSetList.paint(canvas);
        // The preview first copies the screen band it will cover. For example, screenHeight 320,
        // bottomHeight 30 and a 40-pixel preview give an offset of -250, so it takes rows 250–289
        // as its background.
        canvas = new Canvas(bitmap);
        AppState.activity.painter.drawBitmap(canvas, AppState.screenBitmap, 0, -(AppState.screenHeight - ScreenFrame.bottomHeight - bitmap.getHeight()));
        AppState.activity.textRenderer.setMode(AppState.screenWidth - AppState.margin * 2);
        AppState.activity.textRenderer.setPage(1);
        AppState.activity.textRenderer.setText(new byte[]{});
        AppState.activity.textRenderer.computeLayout();
        AppState.activity.textRenderer.setCanvas(canvas);
        TextRenderer.setCursor(0, 0);
        AppState.activity.textRenderer.draw();
        AppState.activity.pageRenderer.setViewWidth(AppState.screenWidth - AppState.margin * 2);
        AppState.activity.pageRenderer.setTextHeight(bitmap.getHeight());
        AppState.activity.pageRenderer.setText(new byte[]{});
        AppState.activity.pageRenderer.reloadText();
        AppState.activity.pageRenderer.setCanvas(canvas);
        PageRenderer.setCursor(0, AppState.activity.textRenderer.lineHeight - 10);
        AppState.activity.pageRenderer.drawPage();
        canvas = new Canvas(AppState.screenBitmap);
        // The finished preview is drawn back at the same band, just above the bottom frame.
        AppState.activity.painter.drawBitmap(canvas, bitmap, 0, AppState.screenHeight - ScreenFrame.bottomHeight - bitmap.getHeight());
    }

    public final void initLayout() {
        savedFontSet = AppState.fontSet;
        savedPrimaryColor = PageRenderer.primaryFontColor;
        savedSecondaryColor = PageRenderer.secondaryFontColor;
        // The preview is tall enough for one line of each renderer, less 5 pixels.
        bitmap = Bitmap.createBitmap(AppState.screenWidth, AppState.activity.pageRenderer.lineHeight + AppState.activity.textRenderer.lineHeight - 5, Bitmap.Config.ARGB_8888);
        fontSetList.setBackgroundRes(PagedListView.colorHighlight);
        fontSetList.setSelectionRes(PagedListView.colorNormal);
        byte[][] texts = AppState.activity.storage.readBlocks("fontsets");
        // The list gets the screen height left after the top frame, the bottom frame, the preview
        // and a 10-pixel gap.
        fontSetList.init(host, texts.length, AppState.screenHeight - (ScreenFrame.topHeight + ScreenFrame.bottomHeight + bitmap.getHeight()) - 10);
        fontSetList.setTexts(texts);
        fontSetList.setSelected(AppState.fontSet);
        drawPage();
    }

    protected final boolean handleKey(final int keyCode) {
        boolean draw = false;
        switch (keyCode) {
            case -22:
            case 2:
            case 4:
                // Font settings are reloaded only if the set actually changed; colors are restored
                // separately whenever primary differs from the saved value.
                fontSetList.releasePendingTask();
                if (savedFontSet != AppState.fontSet) {
                    AppState.fontSet = savedFontSet;
                    AppState.activity.pageRenderer.loadSettings();
                    AppState.activity.pageRenderer.setStyle(PageRenderer.styleIndex);
                }
                if (PageRenderer.primaryFontColor != savedPrimaryColor) {
                    PageRenderer.primaryFontColor = savedPrimaryColor;
                    PageRenderer.secondaryFontColor = savedSecondaryColor;
                    AppState.activity.pageRenderer.setBitmaps(savedPrimaryColor, savedSecondaryColor);
                }
                break;
            // 19 and 20 are Android's D-pad up and down codes; only these return true, which asks
            // the caller to redraw.
            case 19:
                fontSetList.movePrevious();
                resetPosition();
                draw = true;
                break;
            case 20:
                fontSetList.moveNext();
                resetPosition();
                draw = true;
                break;
        }
        return draw;
    }

    public final void resetPosition() {
        AppState.fontSet = (byte) fontSetList.getSelected();
        // Both colors are set to -1 before settings are reloaded for the new set. handleKey later
        // compares primaryFontColor with the saved value to decide whether to restore the colors.
        PageRenderer.primaryFontColor = PageRenderer.secondaryFontColor = -1;
        AppState.activity.pageRenderer.loadSettings();
        AppState.activity.pageRenderer.setStyle(PageRenderer.styleIndex);
        drawPage();
    }
}
