package mah.production.ve.core

import android.graphics.Bitmap
import mah.production.ve.repository.db.Production

/**
 * 视频信息
 *
 * @param width 宽, already swapped with height for 90/270 degree videos
 * @param height 高
 * @param duration 时长 in milliseconds
 * @param bitmap thumbnails, the first one is the preview
 * @param videoPath 文件位置
 * @param rotation 视频旋转角度, null when the file gives none
 * @param type Production.TYPE_*, null for a video read straight from a file
 */
data class VideoInfo(
    val width: Int,
    val height: Int,
    val duration: Long,
    var bitmap: ArrayList<Bitmap>,
    var videoPath: String,
    val rotation: Int?,
    var type: Int? = null
) {

    companion object {
        /**
         * An image entry has no size, duration or thumbnails; the list loads the file itself.
         */
        fun crreateImage(imagePath: String) =
            VideoInfo(0, 0, 0, arrayListOf(), imagePath, null, Production.TYPE_IMAGE)
    }
}
