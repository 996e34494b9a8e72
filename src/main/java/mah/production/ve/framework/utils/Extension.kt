/*
 * Helper extensions for formatting durations and byte counts and for making and scaling bitmaps;
 * each function stands alone and shares no state.
 */
package mah.production.ve.framework.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import java.util.concurrent.TimeUnit
import kotlin.math.ln

/**
 * 毫秒转化时分秒毫秒
 */
fun Long.msToHourMinSec(
    isHaveHour: Boolean = false,
    isHaveMs: Boolean = false
): String {
    // Each unit is the remainder of the next larger unit; for example 3,723,456 ms gives hour 1,
    // minute 2, second 3, millis 456, so the result is "01:02:03", or "01:02:03.456" with
    // isHaveMs.
    val hour = this / TimeUnit.HOURS.toMillis(1)
    val minute = this % TimeUnit.HOURS.toMillis(1) / TimeUnit.MINUTES.toMillis(1)
    val second = this % TimeUnit.MINUTES.toMillis(1) / TimeUnit.SECONDS.toMillis(1)
    val millis = this % TimeUnit.SECONDS.toMillis(1)

    val builder = StringBuilder().apply {
        // The hour field appears only when non-zero or forced, so 65,000 ms becomes "01:05".
        if (hour > 0 || isHaveHour) {
            append(String.format("%02d", hour)).append(':')
        }

        append(String.format("%02d", minute)).append(':')
            .append(String.format("%02d", second))

        if (isHaveMs) {
            append('.').append(String.format("%03d", millis))
        }
    }

    return builder.toString()
}

/**
 * The receiver is recycled after scaling (unless it was returned as is), so callers must use only
 * the returned bitmap afterwards.
 */
fun Bitmap.scaleBitmap(newWidth: Int, newHeight: Int): Bitmap {
    val scaleWidth = newWidth.toFloat() / this.width
    val scaleHeight = newHeight.toFloat() / this.height
    val matrix = Matrix()
    matrix.postScale(scaleWidth, scaleHeight)
    return Bitmap.createBitmap(this, 0, 0, this.width, this.height, matrix, false).also {
        // createBitmap may hand back the source itself; it must not be recycled then
        if (it !== this && !this.isRecycled) {
            this.recycle()
        }
    }
}

/**
 * 创建空白bitmap
 * @param width Int
 * @param height Int
 * @param color Int?
 * @return Bitmap
 */
fun createImage(width: Int, height: Int, color: Int? = null): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint()
    // With no color, the Paint keeps its default opaque black, so the rectangle fills the whole
    // bitmap with black rather than leaving it transparent.
    if (color != null) {
        paint.color = color
    }
    canvas.drawRect(0F, 0F, width.toFloat(), height.toFloat(), paint)
    return bitmap
}

/**
 * 字节数转化为 B KB MB GB 等
 * @param bytes Long
 * @param si Boolean
 * @return String
 */
fun humanReadableByteCount(bytes: Long, si: Boolean = true): String {
    val unit = 1024
    if (bytes < unit) return "$bytes B"
    // The exponent is floor(log base 1024 of bytes) and picks the prefix letter; for example
    // 1,572,864 bytes gives exp 2, prefix "M" and "1.50 MB", or "MiB" when si is false.
    val exp = (ln(bytes.toDouble()) / ln(unit.toDouble())).toInt()
    val pre = ("KMGTPE"[exp - 1] + (if (si) "" else "i")).toString()
    return String.format("%.2f %sB", bytes / Math.pow(unit.toDouble(), exp.toDouble()), pre)
}
