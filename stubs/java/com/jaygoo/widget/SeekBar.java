// Stand-in for jaygoo's RangeSeekBar library: one thumb of a RangeSeekBar. Its centre lies at
// getLeft() + getThumbScaleWidth() / 2 + progressWidth * currPercent, as VERangeSeekBar reads it.
package com.jaygoo.widget;

public class SeekBar {
    /** Position of the thumb along the bar, 0..1. */
    float currPercent;
    private int left;
    private int width;

    /** x of the thumb's left edge when it sits at 0%. */
    public int getLeft() {
        return left;
    }

    public int getThumbScaleWidth() {
        return width;
    }

    void layout(int left, int width) {
        this.left = left;
        this.width = width;
    }

    float centerX(int progressWidth) {
        return left + width / 2f + progressWidth * currPercent;
    }
}
