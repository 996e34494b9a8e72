/*
 * Lets the user preview a rotation or mirror flip of a video and export the result with ffmpeg.
 * Taps on the flip, rotate and reset controls transform the player view and rewrite the rotate
 * field with a filter string, which exportVideo later passes to RxFFmpegInvoke after -vf. The
 * input path arrives as the video_path intent extra that the companion's startActivity sets, and
 * doOnCreate stores it for initView and initLoad. Video metadata comes from BaseVideoEditModel
 * through an observed LiveData, and export does nothing until that metadata has arrived.
 */
package mah.production.ve.ui.edit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.util.Log

import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import kotlinx.android.synthetic.main.activity_video_rotate.*

import mah.production.ve.R
import mah.production.ve.core.VideoInfo
import mah.production.ve.framework.plugin.BasePlugin
import mah.production.ve.framework.utils.AlbumUtils
import mah.production.ve.plugin.VideoPlayerPlugin
import mah.production.ve.repository.db.ProDatabase
import mah.production.ve.repository.db.Production
import mah.production.ve.ui.common.BaseVideoActivity
import mah.production.ve.ui.common.BaseVideoEditModel
import mah.production.ve.ui.common.ExportVideoDialog
import mah.production.ve.utils.FilesUtils

import org.jetbrains.anko.alert

class VideoRotateActivity : BaseVideoActivity() {
    /**
     * The only plugin returned by initPlugins; initView hands it the player views and the video
     * path to start playback.
     */
    private val playerPlugin = VideoPlayerPlugin()
    private lateinit var videoPath: String
    /**
     * Null until the view model's LiveData delivers metadata; exportVideo skips all work while it
     * is null, and uses its width, height and first bitmap for the progress dialog.
     */
    private var videoInfo: VideoInfo? = null
    /**
     * Filter expression placed after -vf; the flip listeners set hflip or vflip, and
     * checkVideoRotate replaces it with a rotate filter.
     */
    private var rotate = ""
    private lateinit var viewModel: BaseVideoEditModel
    override fun initPlugins(): MutableList<BasePlugin> {
        return arrayListOf<BasePlugin>(playerPlugin)
    }

    override fun doOnCreate(savedInstanceState: Bundle?) {
        super.doOnCreate(savedInstanceState)
        setContentView(R.layout.activity_video_rotate)
        videoPath = intent.getStringExtra("video_path")
        viewModel =
            ViewModelProviders.of(this).get(BaseVideoEditModel::class.java)
    }

    override fun initView() {
        Log.d(tag, "videoPath: $videoPath")
        initActionBar(R.string.video_rotate)
        val exoPlayerView = findViewById<PlayerView>(R.id.simpleExoPlayerView)
        val controlView = findViewById<PlayerControlView>(R.id.exoPlayerControls)
        playerPlugin.initPlayer(
            exoPlayerView,
            controlView,
            videoPath
        )
        // Mirrors the preview by negating scaleX after clearing rotation, so a flip is never
        // combined with a turn; the first tap leaves scaleX at -1 and rotate as hflip, and the
        // second returns scaleX to 1.
        val horizontalRotateListener = { view: View ->
            rotate = "hflip"
            simpleExoPlayerView.rotation = 0f
            simpleExoPlayerView.scaleY = 1f
            simpleExoPlayerView.scaleX = -simpleExoPlayerView.scaleX
            // A second tap undoes the flip, so the filter goes back to the unchanged frame.
            if (simpleExoPlayerView.scaleX > 0) checkVideoRotate()
        }
        findViewById<TextView>(R.id.horizontalRotateTv).setOnClickListener(horizontalRotateListener)
        findViewById<ImageView>(R.id.horizontalRotateImage).setOnClickListener(horizontalRotateListener)
        // Same toggle as the horizontal flip but on scaleY, writing vflip and resetting scaleX.
        val verticalRotateListener = { view: View ->
            rotate = "vflip"
            simpleExoPlayerView.rotation = 0f
            simpleExoPlayerView.scaleY = -simpleExoPlayerView.scaleY
            simpleExoPlayerView.scaleX = 1f
            if (simpleExoPlayerView.scaleY > 0) checkVideoRotate()
        }
        findViewById<ImageView>(R.id.verticalRotateImage).setOnClickListener(verticalRotateListener)
        findViewById<TextView>(R.id.verticalRotateTv).setOnClickListener(verticalRotateListener)
        // Each tap adds 90 degrees to the preview and drops any flip; the view's rotation keeps
        // growing past 360, which checkVideoRotate folds back.
        val rotateListener = { view: View ->
            rotate = ""
            simpleExoPlayerView.rotation = simpleExoPlayerView.rotation + 90
            simpleExoPlayerView.scaleY = 1f
            simpleExoPlayerView.scaleX = 1f
            checkVideoRotate()
        }
        findViewById<ImageView>(R.id.rotateVideo).setOnClickListener(rotateListener)
        findViewById<TextView>(R.id.rotateVideoTv).setOnClickListener(rotateListener)
        // Clears the rotation and both flips, so checkVideoRotate writes a zero-angle filter.
        val resetListener = { view: View ->
            rotate = ""
            simpleExoPlayerView.rotation = 0f
            simpleExoPlayerView.scaleY = 1f
            simpleExoPlayerView.scaleX = 1f
            checkVideoRotate()
        }
        findViewById<ImageView>(R.id.restRotateImage).setOnClickListener(resetListener)
        findViewById<ImageView>(R.id.restRotateImage).setOnClickListener(resetListener)
    }

    // Builds the ffmpeg rotate filter; quarter turns swap output width and height
    private fun checkVideoRotate() {
        // Folds the accumulated angle into the range 0 to below 360, for example five taps give
        // 450, which becomes 90.
        val rotation = simpleExoPlayerView.rotation % 360
        val to = when (rotation.toInt()) {
            90, 270 -> "ow=ih:oh=iw"
            else -> "ow=iw:oh=ih"
        }
        // Concatenating the Float yields text such as rotate=90.0*PI/180:ow=ih:oh=iw, so ffmpeg
        // receives the angle in radians with width and height swapped.
        rotate = "rotate=" + rotation + "*PI/180:" + to
    }

    override fun initObserver() {
        // Caches the latest metadata for exportVideo.
        viewModel.videoInfo.observe(this, Observer<VideoInfo> {
            videoInfo = it
        })
    }

    override fun initLoad() {
        super.initLoad()
        viewModel.getVideoInfo(videoPath, 1)
    }

    override fun exportVideo() {
        super.exportVideo()
        videoInfo?.let {
            val outVideoPath = FilesUtils.genOutVideoFilePath()
            // Builds ffmpeg -i input -vf filter output, one array element per token, so paths with
            // spaces stay single arguments.
            val list = ArrayList<String>()
            list.add("ffmpeg")
            list.add("-i")
            list.add(videoPath)
            list.add("-vf")
            list.add(rotate)
            list.add(outVideoPath)
            Log.d(tag, "FFmpeg commands: " + list.joinToString(" ") + " rotate: $rotate")
            exportVideoDialog = ExportVideoDialog(this)

            exportVideoDialog?.show(
                it.width,
                it.height,
                it.bitmap[0]
            )
            // The subscription is kept in exportDisposable, and its callbacks drive the export
            // dialog.
            exportDisposable = RxFFmpegInvoke.getInstance().runCommandRxJava(list.toTypedArray())
                .subscribeWith(object : RxFFmpegSubscriber() {
                    override fun onFinish() {
                        Log.d(tag, "FFmpeg onFinish")
                        // On success the output path goes to AlbumUtils.scanFile, is stored as a
                        // Production in ProDatabase, the dialog is completed, and exportSuccess
                        // then receives that record.
                        AlbumUtils.scanFile(baseContext, outVideoPath)
                        val production = Production(path = outVideoPath)
                        ProDatabase.insertPro(production)
                        exportVideoDialog?.finishProgress()
                        exportSuccess(production)
                    }

                    override fun onProgress(progress: Int, progressTime: Long) {
                        // progressTime is divided by 1,000,000 to log seconds, for example
                        // 2,500,000 logs 2.5.
                        Log.d(tag, "FFmpeg 已处理progressTime:" + progressTime.toDouble() / 1000000 + "秒")
                        exportVideoDialog?.setProgress(progress)
                    }

                    override fun onCancel() {
                        Log.d(tag, "FFmpeg onCancel")
                        exportVideoDialog?.dismiss()
                    }

                    // Errors and cancels only dismiss the dialog; errors also show the ffmpeg
                    // message as a toast.
                    override fun onError(message: String) {
                        Log.d(tag, "FFmpeg onError $message")
                        exportVideoDialog?.dismiss()
                        Toast.makeText(this@VideoRotateActivity, message, Toast.LENGTH_SHORT).show()
                    }
                })
        }
    }

    private fun exportVideoSuccess(path: String) {
        alert {
            isCancelable = false
            message = getString(R.string.export_video_success_hint)
            positiveButton(android.R.string.yes) {
                exportVideoDialog?.dismiss()
                finish()
            }
        }.show()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Closes a dialog that is still showing when the activity is destroyed.
        exportVideoDialog?.dismiss()
    }
    companion object {
        /**
         * Entry point that puts the path under the video_path key that doOnCreate reads.
         */
        fun startActivity(context: Context, videoPath: String) {
            context.startActivity(
                Intent(
                    context,
                    VideoRotateActivity::class.java
                ).putExtra("video_path", videoPath)
            )
        }
    }
}
