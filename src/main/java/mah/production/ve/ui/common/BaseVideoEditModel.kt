/*
 * View model that runs video and image work through RxSchedulers.schedule and publishes the
 * results as LiveData. One result is the video info read by VideoHelper; the other is the path of
 * a PNG built by stacking images vertically. Each subscription is passed to guard with this model,
 * errors are only printed, and values use postValue so they can arrive off the main thread.
 */
package mah.production.ve.ui.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import io.reactivex.Observable

import java.io.FileOutputStream

import mah.production.ve.core.VideoHelper
import mah.production.ve.core.VideoInfo
import mah.production.ve.framework.BaseViewModel
import mah.production.ve.framework.rxjava.guard
import mah.production.ve.framework.rxjava.RxSchedulers
import mah.production.ve.utils.FilesUtils

open class BaseVideoEditModel: BaseViewModel() {

    private val _videoInfo = MutableLiveData<VideoInfo>()
    private val _imagePath = MutableLiveData<String>()

    val videoInfo: LiveData<VideoInfo> = _videoInfo
    val imagePath: LiveData<String> = _imagePath

    /**
     * frameCount defaults to 15 and is handed to VideoHelper.getVideoInfo unchanged.
     */
    fun getVideoInfo(videoPath: String, frameCount: Int = 15){
        RxSchedulers.schedule(VideoHelper.getVideoInfo(videoPath, frameCount)).subscribe({
            _videoInfo.postValue(it)
        }, {
            it.printStackTrace()
        }).guard(this)
    }

    fun spliceImage(context: Context, imagesPath: ArrayList<String>, offset: Int){
        RxSchedulers.schedule(
            Observable.fromCallable {
                var bitmap: Bitmap? = null
                imagesPath.forEachIndexed{index, path ->
                    val bm = BitmapFactory.decodeFile(path)
                    // The first decoded image starts the result; each later image is joined below
                    // it by spliceBitmap, so the height grows by offset per extra image.
                    bitmap = if (index == 0){
                        bm
                    } else {
                        // Any exception thrown while building the image goes to the error
                        // callback, which only prints it and posts no path.
                        spliceBitmap(bitmap!!, bm, offset)
                    }
                }
                // The path is returned, and so posted, even when bitmap is null (for example an
                // empty list), in which case no file is written.
                FilesUtils.genOutImageFilePath().apply{
                    bitmap?.let { bm -> FileOutputStream(this).use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) } }
                }
            }
        ).subscribe({
            _imagePath.postValue(it)
        }, {
            it.printStackTrace()
        }, {

        }).guard(this)
    }

    private fun spliceBitmap(bm1: Bitmap, bm2: Bitmap, offset: Int): Bitmap {
        // The width stays that of bm1, so any wider part of bm2 is cut off.
        val newBitmap = Bitmap.createBitmap(bm1.width, bm1.height+offset, Bitmap.Config.ARGB_8888)
        Canvas(newBitmap).apply {
            // bm2 is bottom-aligned, then bm1 is drawn over it, so only bm2's bottom offset rows
            // show; e.g. two 100px-high images with offset 20 give 120px, with rows 80 to 99 of
            // bm2 at 100 to 119.
            drawBitmap(bm2, 0f, (bm1.height - bm2.height + offset).toFloat(), null)
            drawBitmap(bm1, 0f, 0f, null)
        }
        return newBitmap
    }
}
