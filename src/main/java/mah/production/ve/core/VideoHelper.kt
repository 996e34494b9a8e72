/*
 * Pulls single frames out to PNG files and builds a VideoInfo for a video path: display width and
 * height, duration, rotation and evenly spaced thumbnails. getVideoInfo wraps the work in a
 * Single. It tries the platform MediaMetadataRetriever first and falls back to
 * FFmpegMediaMetadataRetriever. Both paths share the same sampling and scaling arithmetic. The
 * only state is a log tag.
 */
package mah.production.ve.core

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import com.google.android.exoplayer2.util.Log
import io.reactivex.Single
import java.io.FileOutputStream
import mah.production.ve.framework.utils.createImage
import mah.production.ve.framework.utils.scaleBitmap
import mah.production.ve.utils.FilesUtils
import wseemann.media.FFmpegMediaMetadataRetriever

object VideoHelper {

    private val tag = VideoHelper::class.java.canonicalName

    /**
     * Opens its own retriever for one frame and saves the frame as a PNG at a path from
     * FilesUtils.genOutImageFilePath. It returns that path. The quality value 100 has no effect on
     * the lossless PNG format.
     */
    fun getFrame(filePath: String, timeUs: Long): String {
        val mmr = MediaMetadataRetriever()
        mmr.setDataSource(filePath)

        // timeUs is multiplied by 1000, so the value passed in is treated as milliseconds. Past the
        // last sync frame there is no next one, so the closest one is taken.
        val bitmap = mmr.getFrameAtTime(timeUs * 1000, MediaMetadataRetriever.OPTION_NEXT_SYNC)
                ?: mmr.getFrameAtTime(timeUs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)

        val imagePath = FilesUtils.genOutImageFilePath()

        FileOutputStream(imagePath).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        mmr.release()

        return imagePath
    }

    /**
     * size caps the longer edge of a thumbnail in pixels. No frame exceeds NO_THUMB's
     * Int.MAX_VALUE, so with NO_THUMB frames keep their full size.
     */
    enum class ThumbnailSize(val size: Int) {
        SMALL(100), NORMAL(300), BIG(500), LARGE(800), NO_THUMB(Int.MAX_VALUE)
    }

    /**
     * Nothing runs until subscription. Any exception from the platform path switches to the FFmpeg
     * path, and an exception there reaches the subscriber as an error. An empty frame list, for
     * example with frameCount 0, is replaced by one 100x100 image from createImage.
     */
    fun getVideoInfo(filePath: String, frameCount: Int = 10
                     , thumbnailSize: ThumbnailSize = ThumbnailSize.SMALL)
            : Single<VideoInfo>
            = Single.fromCallable {
        var videoInfo: VideoInfo
        // fall back to FFmpeg when the platform retriever fails
        try {
            Log.d(tag, "=getVideoInfoUseMedia=")
            videoInfo = getVideoInfoUseMedia(filePath, frameCount, thumbnailSize)
        } catch (e: Exception) {
            Log.d(tag, "=getVideoInfoByFFmpeg=")
            videoInfo = getVideoInfoByFFmpeg(filePath, frameCount, thumbnailSize)
        }
        videoInfo.also {
            videoInfo.bitmap.let {
                if (it == null || it.isEmpty()) {
                    videoInfo.bitmap = arrayListOf(createImage(100, 100))
                }
            }
        }
    }

    @Throws(Exception::class)
    fun getVideoInfoUseMedia(filePath: String, frameCount: Int = 10
                             , thumbnailSize: ThumbnailSize = ThumbnailSize.SMALL)
            : VideoInfo {

        val mediaMetadataRetriever = MediaMetadataRetriever()
        mediaMetadataRetriever.setDataSource(filePath)

        // A missing or non-numeric metadata value throws here, which sends getVideoInfo to the
        // FFmpeg path. The duration is in milliseconds.
        val width = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
        val height = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
        val duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toLong()
        val metaRotation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
        val bitmaps = ArrayList<Bitmap>()

        // Only the first frame is capped by BIG; the remaining frames use thumbnailSize.
        repeat(frameCount) {
            val thumb = if (it == 0) {
                ThumbnailSize.BIG.size
            } else {
                thumbnailSize.size
            }
            // min becomes the target width and max1 the target height, keeping the aspect ratio
            // with the longer edge capped. A 1920x1080 video with SMALL gives width 100 and height
            // 100/1920*1080 = 56.25, so 56. A 1080x1920 video with BIG gives width 281 and height
            // 500. A square video takes the non-horizontal branch, which gives min1 for both.
            val max = width.coerceAtLeast(height).toFloat()
            val min1 = if (max > thumb) {
                thumb.toFloat()
            } else {
                max
            }
            val isHorizontal = width > height
            val min: Float = if (isHorizontal) {
                min1
            } else {
                min1 / height * width
            }
            val max1: Float = if (isHorizontal) {
                min / width * height
            } else {
                min1
            }
            // Integer division comes first, so the samples sit at even steps from the start. For
            // example, 10000 ms with 10 frames puts frame 3 at 3000000 µs, and the last sample
            // lands one step before the end.
            val timeUs = duration / frameCount * it * 1000

            // getScaledFrameAtTime exists only from API 27. Older versions fetch the full frame
            // and pass it to scaleBitmap with the same target size.
            val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                mediaMetadataRetriever.getScaledFrameAtTime(timeUs,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC, min.toInt(), max1.toInt())
            } else {
                mediaMetadataRetriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                        .scaleBitmap(min.toInt(), max1.toInt())
            }

            // Frames the retriever cannot return are skipped, so the list can hold fewer than
            // frameCount bitmaps.
            if (bitmap != null) {
                Log.d("VideoHelper", "bitmap size: ${bitmap.allocationByteCount}")
                bitmaps += bitmap
            }
        }

        Log.d("VideoHelper", "=======width: ${width}" +
                " height:${height}" +
                " duration:${duration}" +
                " image:${bitmaps}" +
                " metaRotation:${metaRotation}")
        // A rotation of 90 or 270 degrees swaps the reported width and height to the displayed
        // orientation. The thumbnail targets above used the stored, unswapped size. The raw
        // rotation, possibly null, is passed on unchanged.
        val orientation = metaRotation?.toInt() ?: 0
        val isRotation = orientation == 90 || orientation == 270
        val w = if (isRotation) {
            height
        } else {
            width
        }

        val h = if (isRotation) {
            width
        } else {
            height
        }
        mediaMetadataRetriever.release()
        return VideoInfo(w, h, duration, bitmaps, filePath, metaRotation?.toInt())
    }

    /**
     * Uses the same sampling and sizing as getVideoInfoUseMedia but reads through
     * FFmpegMediaMetadataRetriever with string metadata keys. It calls getScaledFrameAtTime with
     * OPTION_NEXT_SYNC on every API level. Any failure here propagates to the caller.
     */
    internal fun getVideoInfoByFFmpeg(filePath: String, frameCount: Int
                                      , thumbnailSize: ThumbnailSize = ThumbnailSize.SMALL): VideoInfo {
        val mediaMetadataRetriever = FFmpegMediaMetadataRetriever()
        mediaMetadataRetriever.setDataSource(filePath)

        val width = mediaMetadataRetriever.extractMetadata("video_width").toInt()
        val height = mediaMetadataRetriever.extractMetadata("video_height").toInt()
        val duration = mediaMetadataRetriever.extractMetadata("duration").toLong()
        val metaRotation = mediaMetadataRetriever.extractMetadata("rotate")
        val bitmaps = ArrayList<Bitmap>()

        repeat(frameCount) {
            val thumb = if (it == 0) {
                ThumbnailSize.BIG.size
            } else {
                thumbnailSize.size
            }
            val max = width.coerceAtLeast(height).toFloat()
            val min1 = if (max > thumb) {
                thumb.toFloat()
            } else {
                max
            }
            val isHorizontal = width > height
            val min: Float = if (isHorizontal) {
                min1
            } else {
                min1 / height * width
            }
            val max1: Float = if (isHorizontal) {
                min / width * height
            } else {
                min1
            }
            val timeUs = duration / frameCount * it * 1000
            val bitmap = mediaMetadataRetriever.getScaledFrameAtTime(timeUs,
                    MediaMetadataRetriever.OPTION_NEXT_SYNC, min.toInt(), max1.toInt())
            if (bitmap != null) {
                Log.d("VideoHelper", "bitmap size: ${bitmap.allocationByteCount}")
                bitmaps += bitmap
            }
        }

        Log.d("VideoHelper", "=======width: ${width}" +
                " height:${height}" +
                " duration:${duration}" +
                " image:${bitmaps}" +
                " metaRotation:${metaRotation}")
        val orientation = metaRotation?.toInt() ?: 0
        val isRotation = orientation == 90 || orientation == 270
        val w = if (isRotation) {
            height
        } else {
            width
        }

        val h = if (isRotation) {
            width
        } else {
            height
        }
        mediaMetadataRetriever.release()
        return VideoInfo(w, h, duration, bitmaps, filePath, metaRotation?.toInt())
    }

}
