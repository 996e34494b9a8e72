/*
 * Lets the user choose a rectangle over a playing video and exports that region as a new file with
 * FFmpeg. When the player reports its surface size, a CutView overlay of that exact size is placed
 * over the player. The ratio buttons reposition its rectangle through setCutViewSize, which stores
 * the chosen ratio in the view's tag. The video's pixel size arrives asynchronously through the
 * view model's videoInfo LiveData, so exportVideo does nothing until both the overlay and that
 * info exist. Export maps the overlay rectangle into video pixels, builds a crop command, and
 * reports progress, completion or failure through ExportVideoDialog.
 */
package mah.production.ve.ui.edit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.exoplayer2.util.Log
import com.google.android.exoplayer2.video.VideoListener

import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import java.math.RoundingMode
import java.text.NumberFormat

import kotlinx.android.synthetic.main.activity_video_crop.*

import mah.production.ve.R
import mah.production.ve.core.VideoInfo
import mah.production.ve.framework.plugin.BasePlugin
import mah.production.ve.framework.utils.AlbumUtils
import mah.production.ve.framework.widget.CutView
import mah.production.ve.plugin.VideoPlayerPlugin
import mah.production.ve.repository.db.ProDatabase
import mah.production.ve.repository.db.Production
import mah.production.ve.ui.common.BaseVideoActivity
import mah.production.ve.ui.common.BaseVideoEditModel
import mah.production.ve.ui.common.ExportVideoDialog
import mah.production.ve.utils.FilesUtils

import org.jetbrains.anko.alert

class VideoCropActivity: BaseVideoActivity(){
    private val playerPlugin = VideoPlayerPlugin()
    private lateinit var videoPath: String
    private lateinit var viewModel: BaseVideoEditModel
    private var videoInfo: VideoInfo? = null
    var cutView: CutView? = null


    /**
     * Surface size in pixels, recorded from onSurfaceSizeChanged. It stays 0 until the first
     * callback, and setCutViewSize divides by these values.
     */
    var widthCutView = 0f
    var heightCutView = 0f

    /**
     * Rounds to the nearest whole number with no grouping separators, so Integer.parseInt can read
     * the result and a box over the whole frame stays inside it. For example, 719.6 becomes "720".
     */
    private val numberFormat = NumberFormat.getNumberInstance().apply {
        roundingMode = RoundingMode.HALF_UP
        maximumFractionDigits = 0
        minimumFractionDigits = 0
        isGroupingUsed = false
    }

    companion object{
        /**
         * Passes the path under "video_path", the same key doOnCreate reads back.
         */
        fun startActivity(context: Context, videoPath: String){
            context.startActivity(Intent(context, VideoCropActivity::class.java)
                .putExtra("video_path", videoPath))
        }
    }
    override fun initPlugins(): List<BasePlugin> {
        return arrayListOf(playerPlugin)
    }

    override fun doOnCreate(savedInstanceState: Bundle?) {
        super.doOnCreate(savedInstanceState)
        setContentView(R.layout.activity_video_crop)

        // initView, initLoad and exportVideo all read videoPath, so it has to be assigned here
        // before any of them runs.
        videoPath = intent.getStringExtra("video_path")
        viewModel = ViewModelProviders.of(this)[BaseVideoEditModel::class.java]

    }
    override fun initView() {
        Log.d(tag, "videoPath: $videoPath")
        initActionBar(resId = R.string.title_video_crop)

        playerPlugin.initPlayer(simpleExoPlayerView,
            exoPlayerControls, videoPath = videoPath)
        playerPlugin.player?.addVideoListener(object : VideoListener{
            override fun onSurfaceSizeChanged(width: Int, height: Int) {
                Log.d(tag, "width: $width height:$height")

                // The surface can change size more than once, so the previous overlay is detached
                // first and only one CutView sits over the player.
                if(cutView != null){
                    (cutView?.parent as? ViewGroup)?.removeView(cutView)
                }
                cutView = CutView(baseContext)
                // Once the user drags the rectangle freely, the stored ratio is cleared, so
                // exportVideo takes the height from the rectangle instead of from the ratio.
                cutView?.cutViewListener = object :  CutView.CutViewListener{
                    override fun onResize() {
                        cutView?.setTag(null)
                    }
                }
                val layoutParams = ConstraintLayout.LayoutParams(width, height)
                layoutParams.leftToLeft = rootView.id
                layoutParams.rightToRight = rootView.id
                layoutParams.topToBottom = action_bar.id

                // Margins of half the leftover space center the overlay on the player view. For
                // example, a 1080 x 608 surface in a 1080 x 810 player view gets side margins of 0
                // and a top margin of 101.
                layoutParams.setMargins((simpleExoPlayerView.width - width) / 2,
                    (simpleExoPlayerView.height - height) / 2,
                    (simpleExoPlayerView.width - width) / 2, 0 )
                rootView.addView(cutView, layoutParams)
                widthCutView = width.toFloat()
                heightCutView = height.toFloat()



            }
        })
        w16h9.setOnClickListener {
            setCutViewSize(16 / 9.toDouble())
        }
        w9h16.setOnClickListener {
            setCutViewSize(9/16.toDouble())
        }
        w1h1.setOnClickListener {
            setCutViewSize(1 / 1.toDouble())
        }
        w4h3.setOnClickListener {
            setCutViewSize(4/3.toDouble())
        }
        w3h4.setOnClickListener {
            setCutViewSize(3/4.toDouble())
        }

    }

    /**
     * Centers the largest rectangle of the given width/height ratio that fits inside the recorded
     * surface size. num cancels out: newWidth / newHeight is always aspectRatio, and multiplying
     * by the smaller of the two fit factors makes one side touch the surface edge. For a 1080 x
     * 608 surface and ratio 1.0, the rectangle becomes 608 x 608 with left 236 and top 0.
     */
    private fun setCutViewSize(aspectRatio: Double) {
        // get new size of cutView
        val num = aspectRatio / (widthCutView / heightCutView * widthCutView / heightCutView) / 2
        val newWidth = widthCutView * num
        val newHeight = widthCutView * num / aspectRatio
        // scale the new size to fit inside the surface
        val width = newWidth * (widthCutView / newWidth).coerceAtMost(heightCutView / newHeight)
        val height = newHeight * (widthCutView / newWidth).coerceAtMost(heightCutView / newHeight)
        println("====width: $width height:$height")
        cutView?.rectLeft = ((widthCutView - width ) / 2.toDouble()).toFloat()
        cutView?.rectRight= (((widthCutView - width) / 2.toDouble()) + width).toFloat()
        cutView?.rectTop = ((heightCutView - height) / 2.toDouble()).toFloat()
        cutView?.rectBottom =  (((heightCutView - height) / 2.toDouble()) + height).toFloat()
        // exportVideo later reads the ratio kept in the tag to derive the crop height.
        cutView?.tag = aspectRatio
        cutView?.invalidate()
    }

    override fun initObserver() {
        // Caches the video info for export, and exportVideo returns early while it is still null.
        viewModel.videoInfo.observe(this, Observer{
            videoInfo = it
        })
    }

    override fun initLoad(){
        super.initLoad()
        viewModel.getVideoInfo(videoPath, 1)
    }

    override fun exportVideo() {
        if(cutView == null)return
        if(videoInfo == null)return
        // cutArr is read as left, top, right, bottom, and each value is scaled into video pixels
        // by the video size over rectWidth or rectHeight.
        val cutViewInfo = cutView!!.cutArr

        val curCutViewWidth = cutView!!.rectWidth
        val curCutViewHeight = cutView!!.rectHeight

        val curCutViewLeft = cutViewInfo[0]
        val curCutViewTop = cutViewInfo[1]
        val curCutViewRight = cutViewInfo[2]
        val curCutViewBottom = cutViewInfo[3]
        val videoWidth = videoInfo!!.width
        val videoHeight = videoInfo!!.height
        // The fraction of rectWidth covered by the selection, times the video width. For example,
        // a 608-wide selection over 1080 with a 1920-wide video gives 1080.9, which is formatted
        // to 1081.
        val curVideoWidth = (curCutViewRight - curCutViewLeft) / curCutViewWidth * videoWidth
        val curVideoWidthStr = numberFormat.format(curVideoWidth)
        val cropWidth = Integer.parseInt(curVideoWidthStr)

        val cropHeight: Int
        // With a fixed ratio, the height is derived from the rounded width so the output keeps
        // that ratio exactly. For example, width 1081 and ratio 1.0 give height 1081.
        if(cutView!!.tag != null){
            val curVideoHeightStr
                    = numberFormat.format(cropWidth / cutView!!.tag as Double)
            cropHeight = Integer.parseInt(curVideoHeightStr)
        }else{
            val curVideoHeightStr = numberFormat.format((curCutViewBottom - curCutViewTop) / curCutViewHeight * videoHeight)
            cropHeight = Integer.parseInt(curVideoHeightStr)
        }
        //start point
        val curVideoX = videoInfo!!.width -  (curCutViewWidth - curCutViewLeft) / curCutViewWidth * videoWidth
        val curVideoY = videoInfo!!.height - (curCutViewHeight - curCutViewTop) / curCutViewHeight * videoHeight


        Log.d(tag, "===cutView left: $curCutViewLeft, top: $curCutViewTop right:$curCutViewRight bottom:$curCutViewBottom")
        Log.d(tag, "===cutView width: $curCutViewWidth, height: $curCutViewHeight")
        Log.d(tag, "===width: $videoWidth, height: $videoHeight")
        Log.d(tag, "===curVideoWidth: $curVideoWidth, curVideoHeight: ${(curCutViewBottom - curCutViewTop) / curCutViewHeight * videoHeight}")
        Log.d(tag, "===curVideoWidth format: ${cropWidth}, curVideoHeight: $cropHeight")
        Log.d(tag, "===curVideoX: $curVideoX, curVideoY: $curVideoY")


        val outVideoPath = FilesUtils.genOutVideoFilePath()
        val commands = ArrayList<String>()
        commands.add("ffmpeg")
        commands.add("-i")
        commands.add(videoPath)
        commands.add("-vf")
        // FFmpeg's crop filter takes the output width, the output height, then the x and y of the
        // top-left corner in source pixels.
        commands.add("crop=${cropWidth}:${cropHeight}:${curVideoX.toInt()}:${curVideoY.toInt()}")
        commands.add("-threads")
        commands.add("5")
        commands.add("-preset")
        commands.add("ultrafast")
        commands.add("-strict")
        commands.add("-2")
        commands.add(outVideoPath)
        Log.d(tag, "FFmpeg commands: ${commands.joinToString(" ")}")

        // Stored in exportVideoDialog so that onDestroy and the subscriber callbacks can close it.
        exportVideoDialog = ExportVideoDialog(this).apply {
            show(videoInfo!!.width, videoInfo!!.height, videoInfo!!.bitmap[0])
        }

        // The subscription is kept in exportDisposable, and its callbacks drive the dialog.
        exportDisposable = RxFFmpegInvoke.getInstance()
            .runCommandRxJava(commands.toTypedArray())
            .subscribeWith(object : RxFFmpegSubscriber(){
                override fun onFinish() {
                    Log.d(tag, "FFmpeg onFinish")
                    // Hands the new file to AlbumUtils.scanFile and stores a Production for it in
                    // ProDatabase before the dialog reports completion.
                    AlbumUtils.scanFile(baseContext, outVideoPath)
                    val production = Production(path = outVideoPath)
                    ProDatabase.insertPro(production)
                    exportVideoDialog?.finishProgress()
                    exportSuccess(production)

                }

                override fun onProgress(progress: Int, progressTime: Long) {
                    // progressTime is divided by 1,000,000 to log it in seconds.
                    Log.d(tag, "FFmpeg 已处理progressTime:${progressTime.toDouble() / 1000000}秒")
                    exportVideoDialog?.setProgress(progress)

                }

                override fun onCancel() {
                    Log.d(tag, "FFmpeg onCancel")
                    exportVideoDialog?.dismiss()
                }

                // Errors close the dialog and show FFmpeg's message, and no Production is
                // recorded.
                override fun onError(message: String) {
                    Log.d(tag, "FFmpeg onError $message")
                    exportVideoDialog?.dismiss()
                    Toast.makeText(this@VideoCropActivity, message, Toast.LENGTH_SHORT).show()

                }
            })

    }
    /**
     * Shows a non-cancelable confirmation whose only button closes the export dialog and finishes
     * the activity.
     */
    private fun exportVideoSuccess(){
        alert {
            setCancelable(false)
            setMessage(getString(R.string.export_video_success_hint))
            positiveButton(android.R.string.yes){
                exportVideoDialog?.dismiss()
                finish()

            }
        }.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closing the dialog here keeps it from outliving the activity's window.
        exportVideoDialog?.dismiss()
    }
}
