/*
 * Computes where a scroll-indicator thumb sits along a track of viewHeight pixels and draws it as
 * a filled rectangle. It also holds static routines that evaluate a byte-encoded arithmetic
 * program for activation. setScrollRange and setViewSize run computeScroll to size the thumb, then
 * clampOffset to place it. The scroll methods move position and call clampOffset again.
 * readConfigString and verifyActivation share one evaluation scheme and differ only in where
 * operands come from and in what they do with the resulting digit string.
 */
package prilavel.com.kateb;

import android.graphics.Canvas;

public final class KineticScroller {
    /**
     * Each instance copies colorMain in its initializer, so a later change reaches only instances
     * created afterwards.
     */
    public static int colorMain = 8087579;
    public static int colorAlt = 8087579;
    private int range;
    private int minOffset;
    private int rawTarget;
    private int rawDelta;
    /**
     * Thumb's pixel distance from posY along the track.
     */
    private int offset;
    private int itemSize;
    private boolean needsReset = true;
    private int posX = 0;
    private int posY = 20;
    private int viewWidth = 4;
    private int viewHeight = 100;
    private int paintColor;
    /**
     * Content scroll position: 0 at the start, falling by stepSize per step down to minOffset at
     * the end.
     */
    private int position;
    private int itemCount;
    private int visibleCount;
    private int stepSize;
    private int divisor;
    private int stepFactor;

    private static int resolveOperand(int k, int[] v) {
        // Codes up to 20 are literals. Codes 21 to 40, 41 to 60 and 61 to 70 pick a byte of the
        // screen data, the cached token and the cached user strings. Codes 80 to 99 read an
        // earlier result of the current group, and codes above 99 are returned as is.
        return k <= 20 ? k : (k <= 40 ? AppState.activity.activation.screen.data.getBytes()[k - 21] : (k <= 60 ? ActivationManager.cachedToken.getBytes()[k - 41] : (k <= 70 ? ActivationManager.cachedUser.getBytes()[k - 61] : (k <= 99 ? v[k - 80] : k))));
    }

    public static int applyOperation(int[] i) {
        // Operator 104 adds, 106 takes the absolute difference, 108 ORs, 102 multiplies, 100
        // divides and 114 takes the remainder; any other code gives 0. A zero divisor throws, and
        // both evaluators catch that.
        return i[1] == 104 ? i[0] + i[2] : (i[1] == 106 ? Math.abs(i[0] - i[2]) : (i[1] == 108 ? i[0] | i[2] : (i[1] == 102 ? i[0] * i[2] : (i[1] == 100 ? i[0] / i[2] : (i[1] == 114 ? i[0] % i[2] : 0)))));
    }

    private static int resolveValue(int k, int[] v) {
        // Like resolveOperand, but codes 41 to 60 read device code bytes and 61 to 79 read label
        // bytes; codes 21 to 40 fall through and return unchanged.
        return k <= 20 ? k : (k > 40 && k <= 60 ? AppState.activity.activation.deviceCode.getBytes()[k - 41] : (k > 60 && k <= 79 ? AppState.activity.activation.getLabel().getBytes()[k - 61] : (k >= 80 && k <= 99 ? v[k - 80] : k)));
    }

    private static int divideRounded(int a, int b) {
        // Rounds away from zero only when the remainder exceeds half of |b|, so (8, 3) gives 3
        // while (-8, 3) stays -2 because its remainder is negative. A zero divisor yields 0
        // instead of throwing.
        int r = 0;
        if (b == 0) {
            r = 0;
        } else {
            r = a / b;
            if (a % b > Math.abs(b) / 2) {
                if (b > 0) {
                    ++r;
                } else {
                    --r;
                }
            }
        }

        return r;
    }

    // Evaluates the encoded expression groups and returns their digits reversed.
    public static String readConfigString() {
        int[] itmp = new int[3];
        String ret = "";
        try {
            byte[] v = ArrayUtil.decodeBytes("");
            // The first byte is the group count. Each group gives its length b, then b
            // operand-operator-operand triples, then b-1 operators that fold the triple results
            // left to right.
            byte iCount = v[0];
            int[] iP = new int[iCount];
            byte itranck = 1;
            String ts = "";
            for (int i = 0; i < iCount; ++i) {
                byte b = v[itranck];
                int[] r = new int[b];
                itranck++;
                for (int j = 0; j < b; ++j) {
                    // Java bytes are signed, so adding 256 recovers codes 128 to 255.
                    int operand = v[itranck++];
                    if (operand < 0) {
                        operand += 256;
                    }
                    itmp[0] = resolveValue(operand, r);
                    int operator = v[itranck++];
                    if (operator < 0) {
                        operator += 256;
                    }
                    itmp[1] = operator;
                    operand = v[itranck++];
                    if (operand < 0) {
                        operand += 256;
                    }
                    itmp[2] = resolveValue(operand, r);
                    r[j] = KineticScroller.applyOperation(itmp);
                }
                // The fold leaves j at b-1, so r[j] holds the group's value; a zero-length group
                // reads r[0], throws, and the method returns empty.
                int j = 0;
                while (j < b - 1) {
                    int operator = v[itranck++];
                    if (operator < 0) {
                        operator += 256;
                    }
                    itmp[0] = r[j];
                    itmp[1] = operator;
                    itmp[2] = r[j + 1];
                    r[j + 1] = KineticScroller.applyOperation(itmp);
                    j++;
                }
                iP[i] = r[j];
                ts = ts + iP[i];
            }
            // Adds the sum of all decimal digits to each value, then joins and reverses. Values 12
            // and 5 have digits summing to 8, which gives 20 and 13, then "2013", then "3102". A
            // negative value puts a minus sign into ts, so parseInt throws and the result is
            // empty.
            int ii = 0;
            for (int j = 0; j < ts.length(); ++j) {
                ii += Integer.parseInt("" + ts.charAt(j));
            }
            for (int j = 0; j < iCount; ++j) {
                iP[j] = iP[j] + ii;
            }
            ts = "";
            for (int i = 0; i < iCount; ++i) {
                ts = ts + iP[i];
            }
            for (int i = ts.length(); i > 0; --i) {
                ret = ret + ts.charAt(i - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = "";
        }

        return ret;
    }

    public static void verifyActivation() {
        int[] itmp = new int[3];
        try {
            String dec;
            byte[] v = ArrayUtil.decodeBytes("");
            byte iCount = v[0];
            int[] iP = new int[iCount];
            byte itranck = 1;
            String ts = "";
            for (int i = 0; i < iCount; ++i) {
                byte b = v[itranck];
                int[] r = new int[b];
                itranck++;
                for (int j = 0; j < b; ++j) {
                    int operand = v[itranck++];
                    if (operand < 0) {
                        operand += 256;
                    }
                    itmp[0] = KineticScroller.resolveOperand(operand, r);
                    int operator = v[itranck++];
                    if (operator < 0) {
                        operator += 256;
                    }
                    itmp[1] = operator;
                    operand = v[itranck++];
                    if (operand < 0) {
                        operand += 256;
                    }
                    itmp[2] = KineticScroller.resolveOperand(operand, r);
                    r[j] = KineticScroller.applyOperation(itmp);
                }
                int j = 0;
                while (j < b - 1) {
                    int operator = v[itranck++];
                    if (operator < 0) {
                        operator += 256;
                    }
                    itmp[0] = r[j];
                    itmp[1] = operator;
                    itmp[2] = r[j + 1];
                    r[j + 1] = KineticScroller.applyOperation(itmp);
                    j++;
                }
                iP[i] = r[j];
                ts = ts + iP[i];
            }
            int ii = 0;
            for (int j = 0; j < ts.length(); ++j) {
                ii += Integer.parseInt("" + ts.charAt(j));
            }
            for (int j = 0; j < iCount; ++j) {
                iP[j] = iP[j] + ii;
            }
            ts = "";
            for (int i = 0; i < iCount; ++i) {
                ts = ts + iP[i];
            }
            dec = "";
            for (int i = ts.length(); i > 0; --i) {
                dec = dec + ts.charAt(i - 1);
            }
            // On a match with the entered value, state is saved before the license is verified. A
            // mismatch, or any exception above, resets the screen instead.
            if (AppState.activity.activation.screen.value.equals(dec)) {
                AppState.activity.activation.saveState();
                AppState.activity.activation.verifyLicense();
            } else {
                AppState.activity.activation.screen.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppState.activity.activation.screen.reset();
        }
    }

    public static void storeActivation() {
        AppState.activity.activation.setDataKeys(ArrayUtil.decodeBytes(""));
    }

    private void computeScroll() {
        // When range is zero or negative, the other fields keep their previous values and draw
        // paints nothing.
        this.range = this.itemCount - this.visibleCount;
        // With nothing to scroll, the end is the start.
        this.minOffset = 0;
        if (this.range > 0) {
            this.minOffset = -(this.stepSize * this.range);
            this.rawTarget = this.stepSize * this.itemCount;
            this.rawDelta = this.stepSize * this.visibleCount;
            // With the defaults (20 items, 10 visible, stepSize 20, viewHeight 100), rawTarget is
            // 400, rawDelta is 200 and divisor is 4. The remainder is then 0, itemSize is 50,
            // halfGap is 0 and stepFactor is 0. A divisor of 0 makes every rounded division give
            // 0, so itemSize drops to its 3-pixel floor.
            this.divisor = KineticScroller.divideRounded(this.rawTarget, this.viewHeight);
            // Pixels left after fitting divisor tracks shorten the thumb through correction. With
            // 12 items, the remainder is divideRounded(40, 2) = 20, the ratio is 10 and the
            // correction is (20 - 2) / 2 = 9.
            int remainder = KineticScroller.divideRounded(this.rawTarget - this.viewHeight * this.divisor, this.divisor);
            int correction;
            if (remainder != 0) {
                int ratio = Math.abs(this.rawDelta / remainder);
                correction = (remainder - remainder / (ratio < 3 ? 3 : ratio)) / this.divisor;
            } else {
                correction = 0;
            }

            this.itemSize = KineticScroller.divideRounded(this.rawDelta, this.divisor) - correction;
            this.itemSize = this.itemSize < 3 ? 3 : this.itemSize;
            if (this.divisor <= 2) {
                // In the 12-item case, itemSize is 100 - 9 = 91, so each step moves the thumb (100
                // - 91) / 2 = 4 pixels.
                this.stepFactor = (this.viewHeight - this.itemSize) / this.range;
            } else {
                // halfGap is half the track pixels left after scaling content down by divisor.
                // stepFactor is the number of position units per leftover pixel, which clampOffset
                // adds back.
                int halfGap = KineticScroller.divideRounded(this.viewHeight * this.divisor - this.rawTarget, this.divisor * 2);
                if (halfGap != 0) {
                    this.stepFactor = KineticScroller.divideRounded(this.range, halfGap);
                    this.stepFactor *= this.stepSize;
                } else {
                    this.stepFactor = 0;
                }
            }
        }

        // Cleared even when range is not positive, so draw does not recompute on every frame.
        this.needsReset = false;
    }

    private void clampOffset() {
        if (this.divisor <= 2) {
            // Whole steps times pixels per step: position -40 with stepSize 20 and stepFactor 4
            // gives offset 8.
            this.offset = -(this.position / this.stepSize * this.stepFactor);
        } else {
            // With the default sizes, position -20 gives offset 5.
            this.offset = KineticScroller.divideRounded(-this.position, this.divisor);
            if (this.stepFactor != 0) {
                this.offset -= this.position / this.stepFactor;
            }
        }

        // Pins the thumb to the track end when it would overrun the track or when content sits at
        // its last position.
        if (this.offset + this.itemSize > this.viewHeight || this.position == this.minOffset) {
            this.offset = this.viewHeight - this.itemSize;
        }

    }

    public final void setPaintColor(int c) {
        this.paintColor = c;
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public final void draw(Canvas c) {
        // needsReset starts true, so the first draw computes sizes even if no setter has run.
        if (this.needsReset) {
            this.computeScroll();
        }

        if (this.range > 0) {
            AppState.activity.painter.setColor(this.paintColor);
            AppState.activity.painter.fillRect(c, this.posX, this.posY + this.offset, this.viewWidth, this.itemSize);
        }

    }

    public final boolean scrollTowardStart() {
        boolean moved = true;
        // Returns false only when already at the start. A step that would reach or pass 0 snaps
        // position and offset to exactly 0.
        if (this.position == 0) {
            moved = false;
        } else if (this.position + this.stepSize < 0) {
            this.position += this.stepSize;
            this.clampOffset();
        } else {
            this.position = 0;
            this.offset = 0;
        }

        return moved;
    }

    public final boolean setScrollRange(int pCount, int vCount, int sSize) {
        this.itemCount = pCount;
        this.visibleCount = vCount;
        this.stepSize = sSize;
        // computeScroll must run first, because clampOffset reads the divisor, stepFactor and
        // itemSize it sets.
        this.computeScroll();
        this.clampOffset();
        return true;
    }

    public final boolean scrollTowardEnd() {
        boolean moved = true;
        // Mirror of scrollTowardStart: a step reaching minOffset snaps there and pins the thumb to
        // the track end.
        if (this.position == this.minOffset) {
            moved = false;
        } else if (this.position - this.stepSize > this.minOffset) {
            this.position -= this.stepSize;
            this.clampOffset();
        } else {
            this.position = this.minOffset;
            this.offset = this.viewHeight - this.itemSize;
        }

        return moved;
    }

    public final boolean scrollTo(int pos) {
        boolean valid = true;
        // pos counts steps: values above range clamp to the last position, and negative values are
        // rejected without moving. pos 3 with stepSize 20 gives position -60.
        if (pos > this.range) {
            pos = this.range;
        }

        if (pos < 0) {
            valid = false;
        } else {
            this.position = -(pos * this.stepSize);
            this.clampOffset();
        }

        return valid;
    }

    public final boolean setViewSize(int w, int h) {
        this.viewWidth = w;
        this.viewHeight = h;
        this.computeScroll();
        this.clampOffset();
        return true;
    }

    {
        // These defaults are the sizes traced in computeScroll; divisor 1 and stepFactor 0 hold
        // until the first computation.
        this.paintColor = colorMain;
        this.position = 0;
        this.itemCount = 20;
        this.visibleCount = 10;
        this.stepSize = 20;
        this.divisor = 1;
        this.stepFactor = 0;
    }
}
