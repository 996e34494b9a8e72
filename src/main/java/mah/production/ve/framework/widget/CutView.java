/*
 * Draws a crop frame with a 3x3 grid and thick corner marks over this view and lets the user drag
 * it. On the first measure the frame fills the view or, with a fixed aspect, becomes the largest
 * centred frame of that ratio. A touch down picks a zone from the frame's thirds. Later moves then
 * translate the frame or resize edges, keeping it inside the view, at least twice cornerLength per
 * side, and at the set ratio when one is given. Callers read the result through getCutArr and hear
 * of resizes through CutViewListener.
 */
package mah.production.ve.framework.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import mah.production.ve.R;

public class CutView extends View {

    /**
     * -1 means free resizing; any other value is width divided by height and switches onTouchEvent
     * to its ratio-keeping branch.
     */
    private float aspect = -1;
    /**
     * Frame edges in pixels relative to this view, kept within 0..measuredWidth and
     * 0..measuredHeight by the touch handling.
     */
    public float rectLeft, rectTop, rectRight, rectBottom;
    /**
     * cornerLength is both the length of each corner mark and half the smallest side a resize
     * allows. measuredWidth and measuredHeight are captured once in initParams.
     */
    private int cornerLength, dp3, dp1, measuredWidth, measuredHeight;
    private Paint paint;

    public interface CutViewListener {
        void onResize();
    }

    /**
     * Called after each move event that is not a whole-frame drag; may be null.
     */
    public CutViewListener cutViewListener;

    public CutView(Context context) {
        super(context);
        init();
    }

    public CutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * dp3 and dp1 are pixel sizes from dimension resources, cut to int. The paint is stroke-only,
     * so drawRect outlines the frame instead of filling it.
     */
    private void init() {
        dp3 = (int) getResources().getDimension(R.dimen.dp3);
        dp1 = (int) getResources().getDimension(R.dimen.dp1);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Grab state, set on ACTION_DOWN and cleared only on ACTION_UP or ACTION_CANCEL.
     * isLeft/isRight and isTop/isBottom mark the grabbed edges; isMove marks the centre cell.
     */
    boolean isLeft, isTop, isRight, isBottom, isMove;
    /**
     * Axis locks for the fixed-ratio mode; whichever one is set decides which edge drives the
     * resize for the rest of the gesture.
     */
    boolean isSlideLeft, isSlideTop, isSlideRight, isSlideBottom;
    /**
     * downX/downY hold the reference point for the next move, so each update applies only the
     * change since then; lastSlideX/lastSlideY are added to that change.
     */
    float downX, downY, lastSlideX, lastSlideY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // A touch outside the frame sets no flag, so the moves that follow leave the frame
                // where it is, though the events are still consumed.
                if (downX >= rectLeft && downX <= rectRight && downY >= rectTop && downY <= rectBottom) {
                    // The frame is split into thirds on each axis, with each third cut to an int.
                    // Example: a frame from 0 to 300 gives boxWidth 100, so x=50 grabs the left
                    // edge, x=250 the right edge and x=150 neither.
                    int boxWidth = (int) ((rectRight - rectLeft) / 3f);
                    if (downX >= rectLeft && downX <= rectLeft + boxWidth) {
                        isLeft = true;
                    } else if (downX <= rectRight && downX >= rectRight - boxWidth) {
                        isRight = true;
                    }

                    int boxHeight = (int) ((rectBottom - rectTop) / 3f);
                    if (downY >= rectTop && downY <= rectTop + boxHeight) {
                        isTop = true;
                    } else if (downY <= rectBottom && downY >= rectBottom - boxHeight) {
                        isBottom = true;
                    }

                    // Only the middle cell of the 3x3 split grabs no edge, so a touch there drags
                    // the whole frame instead.
                    if (!isLeft && !isTop && !isRight && !isBottom) {
                        isMove = true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float location_x = event.getX();
                float location_y = event.getY();
                // Change since the reference point. Because downX/downY move to the current point
                // after each applied update, these are usually small steps, not the total drag.
                float offsetX = location_x - downX + lastSlideX;
                float offsetY = location_y - downY + lastSlideY;
                if (isMove) {
                    rectLeft += offsetX;
                    rectRight += offsetX;
                    rectTop += offsetY;
                    rectBottom += offsetY;

                    // Each axis is checked on its own. A step that would push the frame out
                    // horizontally is undone on x only, so the frame can still slide along a wall.
                    if (rectLeft < 0 || rectRight > measuredWidth) {
                        rectLeft -= offsetX;
                        rectRight -= offsetX;
                    }
                    if (rectTop < 0 || rectBottom > measuredHeight) {
                        rectTop -= offsetY;
                        rectBottom -= offsetY;
                    }
                    invalidate();
                    downX = location_x;
                    downY = location_y;
                    // moving the whole box does not notify the listener
                    return true;
                } else {
                    if (aspect != -1) {
                        // Corner grab with a fixed ratio: the first offset longer than 10 px in
                        // one direction locks the driving edge. Example: offsets (15, 4) lock the
                        // left edge, while (3, 12) lock the top or bottom edge.
                        if (isLeft && (isTop || isBottom)) {
                            if (!isSlideLeft && !isSlideTop && !isSlideBottom) {
                                float absOffsetX = Math.abs(offsetX);
                                float absOffsetY = Math.abs(offsetY);
                                if (absOffsetX > absOffsetY && absOffsetX > 10) {
                                    isSlideLeft = true;
                                } else if (absOffsetX < absOffsetY && absOffsetY > 10) {
                                    if (isTop) {
                                        isSlideTop = true;
                                    } else {
                                        isSlideBottom = true;
                                    }
                                }
                            }
                        } else if (isRight && (isTop || isBottom)) {
                            if (!isSlideRight && !isSlideTop && !isSlideBottom) {
                                float absOffsetX = Math.abs(offsetX);
                                float absOffsetY = Math.abs(offsetY);
                                if (absOffsetX > absOffsetY && absOffsetX > 10) {
                                    isSlideRight = true;
                                } else if (absOffsetX < absOffsetY && absOffsetY > 10) {
                                    if (isTop) {
                                        isSlideTop = true;
                                    } else {
                                        isSlideBottom = true;
                                    }
                                }
                            }
                        } else if (isLeft && !isSlideLeft) {
                            // A single-edge grab locks at once on its first move.
                            isSlideLeft = true;
                        } else if (isRight && !isSlideLeft) {
                            isSlideRight = true;
                        } else if (isTop && !isSlideTop) {
                            isSlideTop = true;
                        } else if (isBottom && !isSlideBottom) {
                            isSlideBottom = true;
                        }

                        // The left edge drives the resize. It is moved and clamped to the view,
                        // the minimum width is enforced, and the height is derived from the ratio.
                        // The width is then raised if the height fell under the minimum. Example:
                        // aspect 2, right 600, left dragged to 200 gives width 400 and height 200.
                        if (isSlideLeft) {
                            rectLeft += offsetX;
                            if (rectLeft < 0) {
                                rectLeft = 0;
                            }

                            float rectWidth = rectRight - rectLeft;
                            if (rectWidth < cornerLength * 2) {
                                rectWidth = cornerLength * 2;
                                rectLeft = rectRight - rectWidth;
                            }
                            float rectHeight = rectWidth / aspect;
                            if (rectHeight < cornerLength * 2) {
                                rectHeight = cornerLength * 2;
                                rectLeft = rectRight - aspect * rectHeight;
                            }

                            // A top corner keeps the top fixed, a bottom corner keeps the bottom
                            // fixed, and a plain left-edge grab keeps the vertical centre.
                            if (isTop) {
                                rectBottom = rectTop + rectHeight;
                            } else if (isBottom) {
                                rectTop = rectBottom - rectHeight;
                            } else {
                                // Half the height change goes to each side. Example: a height of
                                // 300 shrinking to 200 moves the top down 50 and the bottom up 50.
                                float offsetLeg = (rectBottom - rectTop - rectHeight) / 2;
                                rectTop += offsetLeg;
                                rectBottom -= offsetLeg;
                            }

                            // If the new height leaves the view, it is clamped to the view and the
                            // left edge is recomputed from the clamped height so the ratio still
                            // holds.
                            if (rectTop < 0) {
                                rectTop = 0;
                                rectBottom = rectHeight;
                                if (rectBottom > measuredHeight) {
                                    rectBottom = measuredHeight;
                                }
                                rectLeft = rectRight - rectBottom * aspect;
                            } else if (rectBottom > measuredHeight) {
                                rectBottom = measuredHeight;
                                rectTop = measuredHeight - rectHeight;
                                if (rectTop < 0) {
                                    rectTop = 0;
                                }
                                rectLeft = rectRight - (rectBottom - rectTop) * aspect;
                            }

                            invalidate();
                            // The reference point advances only inside a locked branch. Until a
                            // lock is chosen, downX/downY stay at the touch-down point, so the
                            // offsets grow with the whole drag until one passes 10 px.
                            downX = location_x;
                            downY = location_y;
                        } else if (isSlideRight) {
                            rectRight += offsetX;
                            if (rectRight > measuredWidth) {
                                rectRight = measuredWidth;
                            }

                            float rectWidth = rectRight - rectLeft;
                            if (rectWidth < cornerLength * 2) {
                                rectWidth = cornerLength * 2;
                                rectRight = rectLeft + rectWidth;
                            }
                            float rectHeight = rectWidth / aspect;
                            if (rectHeight < cornerLength * 2) {
                                rectHeight = cornerLength * 2;
                                rectRight = rectLeft + aspect * rectHeight;
                            }

                            if (isTop) {
                                rectBottom = rectTop + rectHeight;
                            } else if (isBottom) {
                                rectTop = rectBottom - rectHeight;
                            } else {
                                float offsetLeg = (rectBottom - rectTop - rectHeight) / 2;
                                rectTop += offsetLeg;
                                rectBottom -= offsetLeg;
                            }

                            // Same vertical clamp, but the right edge is recomputed from the
                            // clamped height.
                            if (rectTop < 0) {
                                rectTop = 0;
                                rectBottom = rectHeight;
                                if (rectBottom > measuredHeight) {
                                    rectBottom = measuredHeight;
                                }
                                rectRight = rectLeft + rectBottom * aspect;
                            } else if (rectBottom > measuredHeight) {
                                rectBottom = measuredHeight;
                                rectTop = measuredHeight - rectHeight;
                                if (rectTop < 0) {
                                    rectTop = 0;
                                }
                                rectRight = rectLeft + (rectBottom - rectTop) * aspect;
                            }

                            invalidate();
                            downX = location_x;
                            downY = location_y;
                        } else if (isSlideTop) {
                            rectTop += offsetY;
                            if (rectTop < 0) {
                                rectTop = 0;
                            }

                            float rectHeight = rectBottom - rectTop;
                            if (rectHeight < cornerLength * 2) {
                                rectHeight = cornerLength * 2;
                                rectTop = rectBottom - rectHeight;
                            }
                            float rectWidth = rectHeight * aspect;
                            if (rectWidth < cornerLength * 2) {
                                rectWidth = cornerLength * 2;
                                rectTop = rectBottom - rectWidth / aspect;
                            }

                            // A left corner keeps the left fixed, a right corner keeps the right
                            // fixed, and a plain top-edge grab keeps the horizontal centre.
                            if (isLeft) {
                                rectRight = rectLeft + rectWidth;
                            } else if (isRight) {
                                rectLeft = rectRight - rectWidth;
                            } else {
                                float offsetLeg = (rectRight - rectLeft - rectWidth) / 2;
                                rectLeft += offsetLeg;
                                rectRight -= offsetLeg;
                            }

                            // When the width no longer fits, it is clamped to the view and the top
                            // edge is recomputed from it to keep the ratio.
                            if (rectLeft < 0) {
                                rectLeft = 0;
                                rectRight = rectWidth;
                                if (rectRight > measuredWidth) {
                                    rectRight = measuredWidth;
                                }
                                rectTop = rectBottom - rectRight / aspect;
                            } else if (rectRight > measuredWidth) {
                                rectRight = measuredWidth;
                                rectLeft = measuredWidth - rectWidth;
                                if (rectLeft < 0) {
                                    rectLeft = 0;
                                    rectWidth = measuredWidth;
                                }
                                rectTop = rectBottom - rectWidth / aspect;
                            }

                            invalidate();
                            downX = location_x;
                            downY = location_y;
                        } else if (isSlideBottom) {
                            rectBottom += offsetY;
                            if (rectBottom > measuredHeight) {
                                rectBottom = measuredHeight;
                            }

                            float rectHeight = rectBottom - rectTop;
                            if (rectHeight < cornerLength * 2) {
                                rectHeight = cornerLength * 2;
                                rectBottom = rectTop + rectHeight;
                            }
                            float rectWidth = rectHeight * aspect;
                            if (rectWidth < cornerLength * 2) {
                                rectWidth = cornerLength * 2;
                                rectBottom = rectTop + rectWidth / aspect;
                            }

                            if (isLeft) {
                                rectRight = rectLeft + rectWidth;
                            } else if (isRight) {
                                rectLeft = rectRight - rectWidth;
                            } else {
                                float offsetLeg = (rectRight - rectLeft - rectWidth) / 2;
                                rectLeft += offsetLeg;
                                rectRight -= offsetLeg;
                            }

                            if (rectLeft < 0) {
                                rectLeft = 0;
                                rectRight = rectWidth;
                                if (rectRight > measuredWidth) {
                                    rectRight = measuredWidth;
                                }
                                rectBottom = rectTop + rectRight / aspect;
                            } else if (rectRight > measuredWidth) {
                                rectRight = measuredWidth;
                                rectLeft = measuredWidth - rectWidth;
                                if (rectLeft < 0) {
                                    rectLeft = 0;
                                    rectWidth = measuredWidth;
                                }
                                rectBottom = rectTop + rectWidth / aspect;
                            }

                            invalidate();
                            downX = location_x;
                            downY = location_y;
                        }

                    } else {
                        // Free mode: horizontal and vertical edges move independently. Each is
                        // clamped to the view and kept at least 2 × cornerLength from its opposite
                        // edge. Example: with right at 500 and cornerLength 50, the left edge
                        // stops at 400.
                        if (isLeft) {
                            rectLeft += offsetX;
                            if (rectLeft < 0) {
                                rectLeft = 0;
                            }
                            if (rectLeft > rectRight - cornerLength * 2) {
                                rectLeft = rectRight - cornerLength * 2;
                            }
                        } else if (isRight) {
                            rectRight += offsetX;
                            if (rectRight > measuredWidth) {
                                rectRight = measuredWidth;
                            }
                            if (rectRight < rectLeft + cornerLength * 2) {
                                rectRight = rectLeft + cornerLength * 2;
                            }
                        }

                        if (isTop) {
                            rectTop += offsetY;
                            if (rectTop < 0) {
                                rectTop = 0;
                            }
                            if (rectTop > rectBottom - cornerLength * 2) {
                                rectTop = rectBottom - cornerLength * 2;
                            }
                        } else if (isBottom) {
                            rectBottom += offsetY;
                            if (rectBottom > measuredHeight) {
                                rectBottom = measuredHeight;
                            }
                            if (rectBottom < rectTop + cornerLength * 2) {
                                rectBottom = rectTop + cornerLength * 2;
                            }
                        }
                        invalidate();
                        downX = location_x;
                        downY = location_y;
                    }
                }
                // Reached after every resize step, including steps before an axis lock that
                // changed nothing.
                if (cutViewListener != null) {
                    cutViewListener.onResize();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // The flags are only ever set true on ACTION_DOWN, so clearing them here is what
                // lets the next gesture choose a new grab.
                isLeft = false;
                isRight = false;
                isTop = false;
                isBottom = false;
                isMove = false;
                isSlideLeft = false;
                isSlideRight = false;
                isSlideTop = false;
                isSlideBottom = false;
                break;
        }
        // Consuming every event, including an ACTION_DOWN outside the frame, keeps the rest of
        // each gesture coming to this view.
        return true;
    }

    /**
     * Returns a new array of left, top, right, bottom in this view's pixel coordinates.
     */
    public float[] getCutArr() {
        return new float[]{rectLeft, rectTop, rectRight, rectBottom};
    }

    /**
     * Returns the view's width captured at the first layout, not the frame's width; getRectHeight
     * likewise returns the view's height.
     */
    public int getRectWidth() {
        return measuredWidth;
    }

    public int getRectHeight() {
        return measuredHeight;
    }

    /**
     * The starting frame uses the ratio only in initParams, so the ratio must be set before the
     * first measure to shape the frame. Set later, it changes only how drags resize the frame.
     */
    public void setAspect(float aspect) {
        this.aspect = aspect;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // measuredWidth stays 0 until initParams runs with a non-zero width. The frame is
        // therefore laid out once, and later measures keep the user's frame.
        if (measuredWidth == 0) {
            initParams();
        }
    }

    private void initParams() {
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
        if (aspect == -1) {
            // cornerLength is an int sixth of the width, e.g. 180 for a 1080 px view.
            cornerLength = measuredWidth / 6;
            rectLeft = 0;
            rectTop = 0;
            rectRight = measuredWidth;
            rectBottom = measuredHeight;
        } else {
            // Compares the wanted ratio with the view's own ratio. Example: a 1080x1920 view
            // (0.5625) with aspect 1 takes the first branch. That gives width 1080, height 1080,
            // top (1920 - 1080) / 2 = 420 and bottom 1500.
            float dispAspect = measuredWidth * 1.0f / measuredHeight;
            // Uses a sixth of the view width for ratios wider than 1 and a sixth of the view
            // height otherwise.
            if (aspect > 1) {
                cornerLength = measuredWidth / 6;
            } else {
                cornerLength = measuredHeight / 6;
            }
            if (aspect > dispAspect) {
                rectLeft = 0;
                rectRight = measuredWidth;
                float dispHeight = measuredWidth / aspect;
                rectTop = (measuredHeight - dispHeight) / 2;
                rectBottom = rectTop + dispHeight;
            } else {
                rectTop = 0;
                rectBottom = measuredHeight;
                float dispWidth = measuredHeight * aspect;
                rectLeft = (measuredWidth - dispWidth) / 2;
                rectRight = rectLeft + dispWidth;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The outline is drawn first, then the grid and corner marks on top.
        paint.setStrokeWidth(dp1);
        canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom, paint);
        drawLine(canvas, rectLeft, rectTop, rectRight, rectBottom);
    }

    private void drawLine(Canvas canvas, float rectLeft, float rectTop, float rectRight, float rectBottom) {
        //3X3
        paint.setStrokeWidth(1);
        // Grid lines sit at thirds of the frame, matching the zones ACTION_DOWN uses to pick an
        // edge.
        float space = (rectRight - rectLeft) / 3;
        canvas.drawLine(rectLeft + space, rectTop, rectLeft + space, rectBottom, paint);
        canvas.drawLine(rectLeft + space * 2, rectTop, rectLeft + space * 2, rectBottom, paint);
        space = (rectBottom - rectTop) / 3;
        canvas.drawLine(rectLeft, rectTop + space, rectRight, rectTop + space, paint);
        canvas.drawLine(rectLeft, rectTop + space * 2, rectRight, rectTop + space * 2, paint);

        // Each horizontal corner stroke starts dp3/2 outside the frame, so it covers the end of
        // the thick vertical stroke and the corner looks closed.
        paint.setStrokeWidth(dp3);
        //left top
        canvas.drawLine(rectLeft - dp3 / 2, rectTop, rectLeft + cornerLength, rectTop, paint);
        canvas.drawLine(rectLeft, rectTop, rectLeft, rectTop + cornerLength, paint);

        //right top
        canvas.drawLine(rectRight + dp3 / 2, rectTop, rectRight - cornerLength, rectTop, paint);
        canvas.drawLine(rectRight, rectTop, rectRight, rectTop + cornerLength, paint);

        //left bottom
        canvas.drawLine(rectLeft, rectBottom, rectLeft, rectBottom - cornerLength, paint);
        canvas.drawLine(rectLeft - dp3 / 2, rectBottom, rectLeft + cornerLength, rectBottom, paint);

        //right bottom
        canvas.drawLine(rectRight + dp3 / 2, rectBottom, rectRight - cornerLength, rectBottom, paint);
        canvas.drawLine(rectRight, rectBottom, rectRight, rectBottom - cornerLength, paint);
    }
}
