// Stand-in for the SquareProgressBar library: an ImageView centred in a RelativeLayout, with a square
// outline drawn around the image from the top centre clockwise over progress percent (0..100) of its
// perimeter. The image view's margins leave room for the outline (setWidth, in dp).
package ch.halcyon.squareprogressbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class SquareProgressBar extends RelativeLayout {
    private final ImageView imageView;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double progress;

    public SquareProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(imageView, params);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GREEN);
        setWidth(10);
    }

    /** Width of the outline in dp. */
    public void setWidth(int width) {
        int px = Math.round(width * getResources().getDisplayMetrics().density);
        paint.setStrokeWidth(px);
        ((MarginLayoutParams) imageView.getLayoutParams()).setMargins(px, px, px, px);
        imageView.requestLayout();
        invalidate();
    }

    public ImageView.ScaleType getImageScaleType() {
        return imageView.getScaleType();
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
        imageView.setScaleType(scaleType);
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public void setColorRGB(int color) {
        paint.setColor(color);
        invalidate();
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = Math.max(0, Math.min(progress, 100));
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float half = paint.getStrokeWidth() / 2;
        float l = imageView.getLeft() - half, t = imageView.getTop() - half;
        float r = imageView.getRight() + half, b = imageView.getBottom() + half;
        // corners walked clockwise from the top centre, back to it
        float[] xs = {(l + r) / 2, r, r, l, l, (l + r) / 2};
        float[] ys = {t, t, b, b, t, t};
        float left = (float) (2 * ((r - l) + (b - t)) * progress / 100);
        for (int i = 0; i < 5 && left > 0; i++) {
            float len = Math.abs(xs[i + 1] - xs[i]) + Math.abs(ys[i + 1] - ys[i]);
            float f = len == 0 ? 0 : Math.min(1, left / len);
            canvas.drawLine(xs[i], ys[i], xs[i] + (xs[i + 1] - xs[i]) * f, ys[i] + (ys[i + 1] - ys[i]) * f, paint);
            left -= len;
        }
    }
}
