// Stand-in for jaygoo's RangeSeekBar library: the bitmap check that VERangeSeekBar uses.
package com.jaygoo.widget;

import android.graphics.Bitmap;

public class Utils {
    /** True for a bitmap that can be drawn: not null, not recycled, not empty. */
    public static boolean verifyBitmap(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
    }
}
