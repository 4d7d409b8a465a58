package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * The loading indicator: the spinner shown after the splash and, from then on, the indicator a
 * screen draws while it loads. It shows its icon centred on the screen with one dot per loading
 * step under it; the steps done are lit.
 */
public final class SpinnerAnimation {
    private static final int DOT = 8;

    private BaseView owner;
    private Bitmap icon;
    private int width, height;
    private int steps, done;

    public SpinnerAnimation(BaseView owner) {
        this.owner = owner;
        width = AppState.screenWidth;
        height = AppState.screenHeight;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    /** The icon; the sliders use its upper half as their knob. */
    public Bitmap getBitmap() {
        return icon;
    }

    public void setScreenSize(int w, int h) {
        width = w;
        height = h;
    }

    /** The splash is over: it is no longer redrawn, and the steps start again from none. */
    public void finish() {
        owner = null;
        steps = 0;
        done = 0;
    }

    /** owner starts loading, in the given number of steps. */
    public void show(BaseView owner, int steps) {
        this.owner = owner;
        this.steps = steps;
        done = 0;
        width = AppState.screenWidth;
        height = AppState.screenHeight;
    }

    /** One step is done: the indicator moves on and the owner is redrawn. */
    public void advance() {
        done++;
        if (owner != null) {
            owner.postInvalidate();
        }
    }

    public void draw(Canvas c) {
        Painter p = AppState.activity.painter;
        p.setColor(MainMenuView.colorDark);
        p.fillRect(c, 0, 0, width, height);
        p.drawBitmap(c, icon, (width - icon.getWidth()) / 2, (height - icon.getHeight()) / 2);
        int x = (width - (2 * steps - 1) * DOT) / 2;
        int y = (height + icon.getHeight()) / 2 + DOT;
        for (int i = 0; i < steps; i++) {
            p.setColor(i < done ? PagedListView.colorShadow : PagedListView.colorHighlight);
            p.fillEllipse(c, x + 2 * DOT * i, y, DOT, DOT);
        }
    }

    /** Saves the app's state before the activation check. */
    public static void saveState() {
        new StateStore().save();
    }
}
