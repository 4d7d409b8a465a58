package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public final class TextPageRenderer {

    private BaseView host;
    private Bitmap bitmap;
    private PagedListView layout;
    private byte savedMode;
    private int savedY;
    private int savedX;

    public TextPageRenderer(final BaseView pHost) {
        host = pHost;
        layout = AppData.app.itemList;
        initLayout();
    }

    private void drawPage() {
        Canvas canvas = new Canvas(AppData.screen);
        AppData.app.background.draw(canvas, false);
        AppData.app.frame.draw(canvas, 9);
        AppData.app.frame.drawButtons(canvas, (byte) 5, (byte) 0, (byte) 3);
        layout.paint(canvas);
        canvas = new Canvas(bitmap);
        AppData.app.blitter.drawBitmap(canvas, AppData.screen, 0, -(AppData.screenHeight - Bars.bottomHeight - bitmap.getHeight()));
        AppData.app.header.setWidth(AppData.screenWidth - AppData.margin * 2);
        AppData.app.header.setLines(1);
        AppData.app.header.setText(new byte[]{});
        AppData.app.header.prepare();
        AppData.app.header.draw(canvas);
        Offset.set(0, 0);
        AppData.app.header.clear();
        AppData.app.body.setWidth(AppData.screenWidth - AppData.margin * 2);
        AppData.app.body.setHeight(bitmap.getHeight());
        AppData.app.body.setText(new byte[]{});
        AppData.app.body.prepare();
        AppData.app.body.draw(canvas);
        TextCursor.setOrigin(0, AppData.app.header.height - 10);
        AppData.app.body.finish();
        canvas = new Canvas(AppData.screen);
        AppData.app.blitter.drawBitmap(canvas, bitmap, 0, AppData.screenHeight - Bars.bottomHeight - bitmap.getHeight());
    }

    public final void initLayout() {
        savedMode = AppData.currentItem;
        savedX = TextCursor.x;
        savedY = TextCursor.y;
        bitmap = Bitmap.createBitmap(AppData.screenWidth, AppData.app.body.baseHeight + AppData.app.header.height - 5, Bitmap.Config.ARGB_8888);
        layout.setBackgroundRes(PagedListView.colorHighlight);
        layout.setSelectionRes(PagedListView.colorNormal);
        byte[][] texts = AppData.app.catalog.readList("");
        layout.init(host, texts.length, AppData.screenHeight - (Bars.topHeight + Bars.bottomHeight + bitmap.getHeight()) - 10);
        layout.setTexts(texts);
        layout.setSelected(AppData.currentItem);
        drawPage();
    }

    protected final boolean handleKey(final int keyCode) {
        boolean draw = false;
        switch (keyCode) {
            case -22:
            case 2:
            case 4:
                layout.releasePendingTask();
                if (savedMode != AppData.currentItem) {
                    AppData.currentItem = savedMode;
                    AppData.app.body.reset();
                    AppData.app.body.load(TextCursor.content);
                }
                if (TextCursor.x != savedX) {
                    TextCursor.x = savedX;
                    TextCursor.y = savedY;
                    AppData.app.body.scrollTo(savedX, savedY);
                }
                break;
            case 19:
                layout.movePrevious();
                resetPosition();
                draw = true;
                break;
            case 20:
                layout.moveNext();
                resetPosition();
                draw = true;
                break;
        }
        return draw;
    }

    public final void resetPosition() {
        AppData.currentItem = (byte) layout.getSelected();
        TextCursor.x = TextCursor.y = -1;
        AppData.app.body.reset();
        AppData.app.body.load(TextCursor.content);
        drawPage();
    }
}
