/*
 * Non-cancelable full-screen dialog that shows a thumbnail inside a square progress bar, plus an
 * elapsed-time label, during an export. show sizes the image, opens the dialog, records the start
 * time and starts a one-second tick that refreshes the label. setProgress moves the bar.
 * finishProgress sets it to 100 and stops the tick but leaves the dialog open, while dismiss
 * closes the dialog and stops the tick too. Calling show again resets the start time and replaces
 * the tick.
 */
package mah.production.ve.ui.common

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import ch.halcyon.squareprogressbar.SquareProgressBar

import com.google.android.exoplayer2.util.Log

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import kotlin.math.max

import mah.production.ve.R
import mah.production.ve.framework.rxjava.RxSchedulers
import mah.production.ve.framework.utils.msToHourMinSec

class ExportVideoDialog(private val context: Context) {
    private val dialog = Dialog(context, R.style.ExportDialog)
    private var progressBar: SquareProgressBar
    private var disposable: Disposable? = null
    private val useTimeTv: TextView
    /**
     * Start time in epoch milliseconds set by show; updateTime subtracts it from the current time.
     */
    private var useTime: Long = 0

    init {
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.dialog_export_video)
        progressBar = dialog.findViewById<SquareProgressBar>(R.id.sprogressbar)
        useTimeTv = dialog.findViewById<TextView>(R.id.useTimeTv)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun show(width:Int, height:Int, bitmap: Bitmap){
        progressBar.setWidth(4)
        progressBar.imageScaleType = ImageView.ScaleType.CENTER_CROP
        val params = progressBar.imageView.layoutParams
        val screenWidth = context.resources.displayMetrics.widthPixels*0.7  // 直径
        // The longer side becomes 70% of screen width and the other is scaled to match; e.g. a
        // 1080px screen gives 756, so 1920x1080 becomes 756x425, and a square video becomes
        // 756x756.
        val scale = screenWidth/max(width, height)
        params.width = if(width>height) screenWidth.toInt() else (width*scale).toInt()
        params.height = if(width>height) (height*scale).toInt() else screenWidth.toInt()
        Log.d("ExportVideoDialog", "width:$width height:$height params.width: ${params.width} params.height: ${params.height}")
        progressBar.setImageBitmap(bitmap)
        progressBar.imageView.layoutParams = params
        progressBar.setColorRGB(context.resources.getColor(R.color.white))
        dialog.show()
        useTime = System.currentTimeMillis()
        // Disposed first so a repeated show does not leave an earlier tick running.
        disposable?.dispose()
        disposable = Observable.interval(1, TimeUnit.SECONDS)
            .subscribeOn(RxSchedulers.computation())
            .observeOn(RxSchedulers.ui())
            .subscribe {
                updateTime()
            }
    }

    fun setProgress(progress: Number){
        // Any Number is turned into a Double, so Int and Float progress values both work.
        progressBar.progress = progress.toDouble()
    }

    fun finishProgress(){
        setProgress(100.0)
        disposable?.dispose()
    }

    fun dismiss(){
        dialog.dismiss()
        disposable?.dispose()
    }

    private fun updateTime() {
        // Ticks that come after the dialog is hidden leave the label unchanged.
        if (dialog.isShowing)
            useTimeTv.text = (System.currentTimeMillis()-useTime).msToHourMinSec()
    }
}
