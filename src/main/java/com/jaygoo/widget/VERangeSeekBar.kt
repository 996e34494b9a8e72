/*
 * Draws a range seek bar's progress track between y 0 and the trim_line_height dimension, either
 * as a slice of a bitmap or as a rounded colour bar. In range mode the filled part runs between
 * the two thumbs. Otherwise it runs from the left thumb's start to that thumb's current percent.
 * The unfilled default colour or bitmap covers the rest of the track.
 */
package com.jaygoo.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet

class VERangeSeekBar : RangeSeekBar {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    override fun getProgressTop(): Int = 0

    /**
     * Read from resources on each call, so the track is as tall as the trim_line_height dimension.
     */
    override fun getProgressBottom(): Int {
        return resources.getDimensionPixelOffset(com.fuli.jianji.R.dimen.trim_line_height)
    }

    protected override fun onDrawProgressBar(canvas: Canvas, paint: Paint) {
        // mode 2: range mode, progress spans between the two thumbs
        if (seekBarMode == 2) {
            progressDstRect.top = progressTop.toFloat()
            // Each edge is the thumb's left, plus half its scaled width, plus its share of
            // progressWidth. For example, left 0, width 40, progressWidth 600 and 25% give 0 + 20
            // + 150 = 170.
            progressDstRect.left = leftSB.left + leftSB.thumbScaleWidth / 2f + progressWidth * leftSB.currPercent
            progressDstRect.right = rightSB.left + rightSB.thumbScaleWidth / 2f + progressWidth * rightSB.currPercent
            progressDstRect.bottom = progressBottom.toFloat()
        } else {
            progressDstRect.top = progressTop.toFloat()
            progressDstRect.left = leftSB.left + leftSB.thumbScaleWidth / 2f
            progressDstRect.right = leftSB.left.toFloat() + leftSB.thumbScaleWidth / 2f + progressWidth * leftSB.currPercent
            progressDstRect.bottom = progressBottom.toFloat()
        }

        if (Utils.verifyBitmap(progressBitmap)) {
            progressSrcRect.top = 0
            progressSrcRect.bottom = progressBitmap!!.height
            val wp = progressBitmap!!.width
            if (seekBarMode == 2) {
                // The source slice uses the same percentages as the destination. A 400-pixel-wide
                // bitmap at 25% and 75% shows columns 100 to 300, stretched into the filled area.
                progressSrcRect.left = (leftSB.currPercent * wp).toInt()
                progressSrcRect.right = (wp * rightSB.currPercent).toInt()
            } else {
                progressSrcRect.left = 0
                progressSrcRect.right = (wp * leftSB.currPercent).toInt()
            }

            canvas.drawBitmap(progressBitmap!!, progressSrcRect, progressDstRect, null)
        } else {
            paint.color = progressColor
            canvas.drawRoundRect(progressDstRect, progressRadius.toFloat(), progressRadius.toFloat(), paint)
        }


        if (Utils.verifyBitmap(progressDefaultBitmap)) {
            canvas.drawBitmap(progressDefaultBitmap!!, null, progressDefaultDstRect, paint)
        } else {
            paint.color = progressDefaultColor
            // default color is drawn on both sides outside the progress area
            val tempRect = RectF()
            tempRect.top = progressDefaultDstRect.top
            tempRect.bottom = progressDefaultDstRect.bottom
            tempRect.right = progressDstRect.left
            tempRect.left = progressDefaultDstRect.left
            canvas.drawRoundRect(tempRect, progressRadius.toFloat(), progressRadius.toFloat(), paint)
            tempRect.top = progressDefaultDstRect.top
            tempRect.bottom = progressDefaultDstRect.bottom
            tempRect.right = progressDefaultDstRect.right
            tempRect.left = progressDstRect.right
            canvas.drawRoundRect(tempRect, progressRadius.toFloat(), progressRadius.toFloat(), paint)
        }
    }

}
