// Stand-in for jaygoo's RangeSeekBar library: a single (app:rsb_mode="single") or range
// (app:rsb_mode="range") slider over [min, max], default 0..100. setProgress clamps to the range,
// keeps minInterval between the thumbs in range mode and tells the listener (isFromUser false); a
// drag moves the thumb nearest to the touch (onStartTrackingTouch, onRangeChanged with isFromUser
// true, onStopTrackingTouch). onDraw draws the default bar, then the hook onDrawProgressBar (the
// selected part), then the thumbs (circles) and over each one the indicator text (the text given to
// setIndicatorText, else the value in the decimal format).
package com.jaygoo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;

/**
 * Paints the bar as rounded rectangles and each thumb as a white circle with a grey outline, where
 * the library draws its thumb drawable; there are no steps or tick marks.
 */
public class RangeSeekBar extends View {
    private static final int SEEKBAR_MODE_SINGLE = 1;
    private static final int SEEKBAR_MODE_RANGE = 2;

    protected int seekBarMode;
    protected SeekBar leftSB = new SeekBar();
    protected SeekBar rightSB = new SeekBar();
    protected RectF progressDstRect = new RectF();
    protected Rect progressSrcRect = new Rect();
    protected RectF progressDefaultDstRect = new RectF();
    protected Bitmap progressBitmap;
    protected Bitmap progressDefaultBitmap;
    protected int progressColor = 0xFF4BD962;
    protected int progressDefaultColor = 0xFFD7D7D7;
    protected int progressRadius;
    protected int progressLeft;
    protected int progressWidth;

    private final int progressHeight;
    private final int thumbRadius;
    private final int indicatorHeight;
    private float minValue = 0f;
    private float maxValue = 100f;
    private float minInterval = 0f;
    private String indicatorText;
    private DecimalFormat indicatorFormat = new DecimalFormat("0.##");
    private OnRangeChangedListener listener;
    private SeekBar touched;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only rsb_mode is read from XML; the library also takes the range, colours and sizes from
        // its other rsb_ attributes, which here stay at the defaults set below.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBar);
        seekBarMode = a.getInt(R.styleable.RangeSeekBar_rsb_mode, SEEKBAR_MODE_SINGLE);
        a.recycle();
        float density = getResources().getDisplayMetrics().density;
        progressHeight = (int) (4 * density);
        progressRadius = progressHeight / 2;
        thumbRadius = (int) (10 * density);
        paint.setTextSize(12 * density);
        indicatorHeight = (int) (20 * density);
        rightSB.currPercent = 1f;
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    public void setRange(float min, float max) {
        setRange(min, max, 0f);
    }

    /** The thumbs keep their places along the bar; minInterval applies from the next setProgress or drag. */
    public void setRange(float min, float max, float minInterval) {
        // No check is made here. A max at or below min is accepted, and toPercent then gives 0 for
        // every value, where the library throws IllegalArgumentException. A negative minInterval,
        // or one not below max - min, is accepted the same way.
        minValue = min;
        maxValue = max;
        this.minInterval = minInterval;
        invalidate();
    }

    public void setProgress(float value) {
        setProgress(value, maxValue);
    }

    public void setProgress(float leftValue, float rightValue) {
        float left = clamp(leftValue, minValue, maxValue);
        float right = clamp(rightValue, minValue, maxValue);
        if (seekBarMode == SEEKBAR_MODE_RANGE && right - left < minInterval) {
            if (left + minInterval <= maxValue) {
                right = left + minInterval;
            } else {
                right = maxValue;
                left = Math.max(minValue, maxValue - minInterval);
            }
        }
        leftSB.currPercent = toPercent(left);
        rightSB.currPercent = toPercent(right);
        invalidate();
        if (listener != null) listener.onRangeChanged(this, left, right, false);
    }

    public void setIndicatorText(String text) {
        indicatorText = text;
        invalidate();
    }

    public void setIndicatorTextDecimalFormat(String format) {
        indicatorFormat = new DecimalFormat(format);
        invalidate();
    }

    /** Top of the bar: centred below the indicator text. */
    public int getProgressTop() {
        return (getHeight() + indicatorHeight - progressHeight) / 2;
    }

    public int getProgressBottom() {
        return getProgressTop() + progressHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = indicatorHeight + 2 * thumbRadius + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        progressLeft = getPaddingLeft() + thumbRadius;
        progressWidth = Math.max(0, w - getPaddingRight() - thumbRadius - progressLeft);
        leftSB.layout(progressLeft - thumbRadius, 2 * thumbRadius);
        rightSB.layout(progressLeft - thumbRadius, 2 * thumbRadius);
        progressDefaultDstRect.set(progressLeft, getProgressTop(), progressLeft + progressWidth, getProgressBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(progressDefaultColor);
        canvas.drawRoundRect(progressDefaultDstRect, progressRadius, progressRadius, paint);
        onDrawProgressBar(canvas, paint);
        float cy = (getProgressTop() + getProgressBottom()) / 2f;
        drawThumb(canvas, leftSB, cy, getLeftValue());
        if (seekBarMode == SEEKBAR_MODE_RANGE) drawThumb(canvas, rightSB, cy, getRightValue());
    }

    /** Draws the selected part of the bar: between the thumbs (range) or from the start to the thumb (single). */
    protected void onDrawProgressBar(Canvas canvas, Paint paint) {
        float start = seekBarMode == SEEKBAR_MODE_RANGE ? leftSB.centerX(progressWidth) : progressLeft;
        SeekBar end = seekBarMode == SEEKBAR_MODE_RANGE ? rightSB : leftSB;
        progressDstRect.set(start, getProgressTop(), end.centerX(progressWidth), getProgressBottom());
        paint.setColor(progressColor);
        canvas.drawRoundRect(progressDstRect, progressRadius, progressRadius, paint);
    }

    private void drawThumb(Canvas canvas, SeekBar sb, float cy, float value) {
        float cx = sb.centerX(progressWidth);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, thumbRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        canvas.drawCircle(cx, cy, thumbRadius, paint);
        String text = indicatorText != null ? indicatorText : indicatorFormat.format(value);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, cx, cy - thumbRadius - paint.descent() - 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || progressWidth <= 0) return false;
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touched = leftSB;
                if (seekBarMode == SEEKBAR_MODE_RANGE) {
                    float dl = Math.abs(x - leftSB.centerX(progressWidth));
                    float dr = Math.abs(x - rightSB.centerX(progressWidth));
                    if (dr < dl || (dr == dl && x > rightSB.centerX(progressWidth))) touched = rightSB;
                }
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this, touched == leftSB);
                moveTouched(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touched != null) moveTouched(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touched == null) return true;
                if (event.getActionMasked() == MotionEvent.ACTION_UP) moveTouched(x);
                if (listener != null) listener.onStopTrackingTouch(this, touched == leftSB);
                touched = null;
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveTouched(float x) {
        float value = minValue + (maxValue - minValue) * clamp((x - progressLeft) / progressWidth, 0f, 1f);
        if (seekBarMode == SEEKBAR_MODE_RANGE) {
            value = touched == leftSB ? clamp(value, minValue, getRightValue() - minInterval)
                    : clamp(value, getLeftValue() + minInterval, maxValue);
        }
        touched.currPercent = toPercent(value);
        invalidate();
        if (listener != null) listener.onRangeChanged(this, getLeftValue(), getRightValue(), true);
    }

    private float getLeftValue() {
        return minValue + (maxValue - minValue) * leftSB.currPercent;
    }

    private float getRightValue() {
        return minValue + (maxValue - minValue) * rightSB.currPercent;
    }

    private float toPercent(float value) {
        return maxValue > minValue ? (value - minValue) / (maxValue - minValue) : 0f;
    }

    private static float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(value, high));
    }
}
