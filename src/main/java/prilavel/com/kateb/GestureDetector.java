/*
 * Turns a down point and a current point into byte gesture codes. Callers first give the view
 * size, band heights, corner sizes and thresholds, then feed points from touch events and call
 * detectGesture. The bands split the view into zone 1 at the top, 3 at the bottom and 2 between;
 * an unmoved touch gives 10, 20 or 26, or 30 to 33 in the bottom band, while a drag inside zone 2
 * gives 20 to 26 by length and direction. A detected swipe moves the down point to the current
 * point, so one long drag can report several swipes, and sets a flag read through isSwipeDetected.
 */
package prilavel.com.kateb;

public final class GestureDetector
{
    public static boolean enabled;
    private int topEdge = 0;
    private int bottomEdge = 0;
    private int cornerSize = 0;
    private int centerSize = 0;
    /**
     * Touches starting left of this x give code 26.
     */
    private int dragThreshold = 0;
    /**
     * -1 marks an unset or negative coordinate; detectGesture returns 0 while any point is unset
     * or the view size is 0.
     */
    private int downX = -1;
    private int downY = -1;
    private int currentX = -1;
    private int currentY = -1;
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Minimum drag length for a swipe, set in setSwipeDistance.
     */
    private int swipeDistance = 0;
    /**
     * Set when a swipe fires and cleared by setDownPoint, so it covers one touch from down to up.
     */
    private boolean swipeDetected;

    /**
     * Classifies by a vertical coordinate. Values below topEdge give 1, values above
     * viewHeight-bottomEdge give 3, and anything else gives 2.
     */
    private byte zoneOf(int pCoord)
    {
        if (pCoord < this.topEdge)
            return 1;

        if (pCoord > viewHeight - this.bottomEdge)
            return 3;

        return 2;
    }

    /**
     * Returns 0 when both sizes are 0; otherwise 3 when both coordinates are within cornerSize of
     * viewWidth, 1 when both are within cornerSize of 0, and 2 inside a centerSize square centred
     * on viewWidth/2. With viewWidth 480 and centerSize 100 the centre range is 190 to 290.
     */
    private byte cornerZoneOf(int pCornerX, int pCornerY)
    {
        if (this.cornerSize > 0 || this.centerSize > 0)
        {
            int centerStart = viewWidth / 2 - this.centerSize / 2;
            int centerEnd = centerStart + this.centerSize;

            if (pCornerX >= viewWidth - cornerSize && pCornerY >= viewWidth - cornerSize)
                return 3;
            else if (pCornerX <= cornerSize && pCornerY <= cornerSize)
                return 1;
            else if (pCornerX >= centerStart && pCornerX <= centerEnd && pCornerY >= centerStart && pCornerY <= centerEnd)
                return 2;
        }
        return 0;
    }

    /**
     * Returns 0 when inputs are incomplete or no case matches, such as a drag that starts and ends
     * in different zones.
     */
    public final byte detectGesture()
    {
        int result = 0;
        boolean paramsValid = this.downX != -1 && this.downY != -1 && this.currentX != -1 && this.currentY != -1 && viewWidth != 0 && viewHeight != 0;

        if (paramsValid)
        {
            if (this.downX == this.currentX && this.downY == this.currentY)
            {
                // tap gesture
                int touchX = this.currentX;
                byte zone = this.zoneOf(this.currentY);

                switch (zone)
                {
                    case 2:
                        if (touchX < this.dragThreshold)
                            result = 26;
                        else
                            result = 20;
                        break;
                    case 3:
                        byte corner = this.cornerZoneOf(this.currentX, this.currentX);
                        switch (corner)
                        {
                            case 1:
                                result = 31;
                                break;
                            case 2:
                                result = 32;
                                break;
                            case 3:
                                result = 33;
                                break;
                            default:
                                result = 30;
                                break;
                        }
                        break;
                    case 1:
                        result = 10;
                        break;
                }
            }
            else
            {
                // swipe/drag gesture
                int sX = this.downX;
                int sY = this.downY;
                int cX = this.currentX;
                int cY = this.currentY;
                byte startZone = this.zoneOf(this.downY);
                byte currentZone = this.zoneOf(this.currentY);

                if (startZone == 2 && currentZone == 2)
                {
                    if (sX < this.dragThreshold)
                    {
                        result = 26;
                    }
                    else
                    {
                        int dx = cX - sX;
                        int dy = cY - sY;
                        // Squared lengths are compared so no square root is needed; shorter drags
                        // report 20.
                        if (dy * dy + dx * dx > this.swipeDistance * this.swipeDistance)
                        {
                            // The down point moves here, so the next move measures a new stretch
                            // from the end of this swipe.
                            this.downX = this.currentX;
                            this.downY = this.currentY;
                            // slope is 100 times |dy/dx| in integer maths, and dx 0 counts as
                            // steepest. Below 58 the drag lies within about 30° of horizontal,
                            // from 172 up within about 30° of vertical, and diagonals give 25. dx
                            // 100, dy -40 gives slope 40, a rightward swipe, 22.
                            int slope = dx != 0 ? 100 * dy / dx : Integer.MAX_VALUE;
                            if (slope < 0) slope = -slope;

                            if (slope < 58)
                            {
                                this.swipeDetected = true;
                                result = cX > sX ? 22 : 24;
                            }
                            else if (slope < 172)
                            {
                                result = 25;
                            }
                            else
                            {
                                this.swipeDetected = true;
                                // Screen y grows downward, so 21 is a downward swipe and 23 an
                                // upward one.
                                result = cY > sY ? 21 : 23;
                            }
                        }
                        else
                        {
                            result = 20;
                        }
                    }
                }
                else if (startZone == 3 && currentZone == 3)
                {
                    byte corner = this.cornerZoneOf(this.downX, this.currentX);
                    switch (corner)
                    {
                        case 1:
                            result = 31;
                            break;
                        case 2:
                            result = 32;
                            break;
                        case 3:
                            result = 33;
                            break;
                        default:
                            result = 30;
                            break;
                    }
                }
            }
        }

        return (byte) result;
    }

    public final void setTopEdge(int pVal)
    {
        this.topEdge = pVal > 0 ? pVal : 0;
    }

    /**
     * Starting a touch clears swipeDetected; negative coordinates become -1.
     */
    public final void setDownPoint(int pX, int pY)
    {
        this.downX = pX >= 0 ? pX : -1;
        this.downY = pY >= 0 ? pY : -1;
        this.swipeDetected = false;
    }

    public final void setDragThreshold()
    {
        this.dragThreshold = 4;
    }

    public final void setBottomEdge(int pVal)
    {
        this.bottomEdge = pVal > 0 ? pVal : 0;
    }

    public final void setCurrentPoint(int pX, int pY)
    {
        this.currentX = pX >= 0 ? pX : -1;
        this.currentY = pY >= 0 ? pY : -1;
    }

    /**
     * Sets the swipe length to 15% of the base less both bands, so the bands count only if set
     * first; a base of 800 with bands 40 and 60 gives 700*15/100 = 105. A non-positive base keeps
     * the old value.
     */
    public final void setSwipeDistance(int pBaseDistance)
    {
        if (pBaseDistance > 0)
            this.swipeDistance = (pBaseDistance - this.bottomEdge - this.topEdge) * 15 / 100;
    }

    public final void moveCurrentPoint(int pX, int pY)
    {
        this.currentX = pX >= 0 ? pX : -1;
        this.currentY = pY >= 0 ? pY : -1;
    }

    public final boolean isSwipeDetected()
    {
        return swipeDetected;
    }

    public final void setCornerZones(int pCornerSize, int pCenterSize)
    {
        this.cornerSize = pCornerSize > 0 ? pCornerSize : 0;
        this.centerSize = pCenterSize > 0 ? pCenterSize : 0;
    }

    public final void setViewSize(int pW, int pH)
    {
        this.viewWidth = pW > 0 ? pW : 0;
        this.viewHeight = pH > 0 ? pH : 0;
    }
}
