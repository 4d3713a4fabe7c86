package com.sx.sporeaimod;

/**
 * Maps a fixed-size form onto the real screen: one uniform scale and a centring offset, so
 * real = offset + scale * form.
 */
public final class MindFormViewport {
    private final int logicalWidth;
    private final int logicalHeight;
    private final double scale;
    private final double offsetX;
    private final double offsetY;

    private MindFormViewport(int logicalWidth, int logicalHeight, double scale, double offsetX,
            double offsetY) {
        this.logicalWidth = logicalWidth;
        this.logicalHeight = logicalHeight;
        this.scale = scale;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * The largest scale at which the whole form fits, centred. A 480 × 360 form on a 960 × 540
     * screen gets scale 1.5 and offset (120, 0). Degenerate sizes fall back to scale 1, no offset.
     */
    public static MindFormViewport fit(int physicalWidth, int physicalHeight, int formWidth,
            int formHeight) {
        if (physicalWidth <= 0 || physicalHeight <= 0 || formWidth <= 0 || formHeight <= 0) {
            return new MindFormViewport(Math.max(0, formWidth), Math.max(0, formHeight), 1.0D, 0.0D, 0.0D);
        }
        double scale = Math.min((double) physicalWidth / formWidth,
                (double) physicalHeight / formHeight);
        return new MindFormViewport(formWidth, formHeight, scale,
                (physicalWidth - formWidth * scale) / 2.0D,
                (physicalHeight - formHeight * scale) / 2.0D);
    }

    public int logicalWidth() {
        return logicalWidth;
    }

    public int logicalHeight() {
        return logicalHeight;
    }

    public double scale() {
        return scale;
    }

    public double offsetX() {
        return offsetX;
    }

    public double offsetY() {
        return offsetY;
    }

    /** Form to real coordinates. */
    public double x(double formX) {
        return offsetX + formX * scale;
    }

    public double y(double formY) {
        return offsetY + formY * scale;
    }

    /** Real to form coordinates. */
    public double inverseX(double realX) {
        return (realX - offsetX) / scale;
    }

    public double inverseY(double realY) {
        return (realY - offsetY) / scale;
    }

    /** A distance, not a position: only the scale applies. */
    public double inverseDelta(double realDelta) {
        return realDelta / scale;
    }
}
