/*
 * Plays a single video and exports a copy whose picture and sound both run backwards. The
 * companion starts it with the path under the "video_path" extra, which doOnCreate reads back.
 * initView hands that path to the player plugin, and initLoad asks the view model for the clip's
 * info, which the observer keeps in videoInfo. exportVideo needs that stored info: it builds an
 * FFmpeg command, shows a progress dialog sized from the info, and runs the command through
 * RxFFmpeg, whose callbacks advance or close the dialog.
 */
package mah.production.ve.ui.edit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.util.Log

import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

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

class VideoBackRunActivity : BaseVideoActivity() {

    companion object {
        /**
         * The "video_path" key written here is the same one doOnCreate reads back into videoPath.
         */
        fun startActivity(context: Context, videoPath: String) {
            context.startActivity(
                Intent(context, VideoBackRunActivity::class.java)
                    .putExtra("video_path", videoPath)
            )
        }
    }

    private lateinit var videoPath: String
    private lateinit var viewModel: BaseVideoEditModel
    private val playerPlugin = VideoPlayerPlugin()
    /**
     * Stays null until the view model's videoInfo first emits, and exportVideo does nothing while
     * it is null.
     */
    private var videoInfo: VideoInfo? = null

    /**
     * Only the player plugin is returned, matching initView, which builds no menu.
     */
    override fun initPlugins(): List<BasePlugin> {
        return arrayListOf(playerPlugin)
    }

    override fun doOnCreate(savedInstanceState: Bundle?) {
        super.doOnCreate(savedInstanceState)
        setContentView(R.layout.activity_video_back_run)
        videoPath = intent.getStringExtra("video_path")
        viewModel = ViewModelProviders.of(this).get(BaseVideoEditModel::class.java)
    }

    override fun initView() {
        Log.d(tag, "videoPath: $videoPath")
        initActionBar(R.string.video_back_play)
        val playerView = findViewById<PlayerView>(R.id.simpleExoPlayerView)
        val controlView = findViewById<PlayerControlView>(R.id.exoPlayerControls)
        playerPlugin.initPlayer(playerView, controlView, videoPath)
    }

    override fun initObserver() {
        viewModel.videoInfo.observe(this, Observer { info ->
            videoInfo = info
        })
    }

    override fun initLoad() {
        super.initLoad()
        viewModel.getVideoInfo(videoPath, 1)
    }

    override fun exportVideo() {
        super.exportVideo()
        // If this runs before the observer has delivered info, the export is skipped silently,
        // although super.exportVideo() has already run.
        if (videoInfo == null) return
        // A new output path for each export, used both as FFmpeg's last argument and as the saved
        // Production's path; "-preset superfast" asks the encoder to favour speed over file size.
        val outVideoPath = FilesUtils.genOutVideoFilePath()
        // Reverse both the video and the audio stream
        val cmd = arrayListOf(
            "ffmpeg",
            "-i",
            videoPath,
            "-vf",
            "reverse",
            "-af",
            "areverse",
            "-preset",
            "superfast",
            outVideoPath
        )
        Log.d(tag, "FFmpeg commands: ${cmd.joinToString(separator = " ")}")
        exportVideoDialog = ExportVideoDialog(this)
        // The dialog is sized from the clip's width and height, and bitmap[0] requires the info to
        // hold at least one bitmap.
        exportVideoDialog?.show(
            videoInfo!!.width,
            videoInfo!!.height,
            videoInfo!!.bitmap[0]
        )
        // Storing the subscription in the inherited exportDisposable gives the base class a handle
        // on the running job.
        exportDisposable = RxFFmpegInvoke.getInstance()
            .runCommandRxJava(cmd.toTypedArray())
            .subscribeWith(object : RxFFmpegSubscriber() {
                override fun onFinish() {
                    Log.d(tag, "FFmpeg onFinish")
                    // The file is scanned into the media library and its Production row inserted
                    // before the dialog is completed, so exportSuccess receives a record that is
                    // already saved.
                    AlbumUtils.scanFile(baseContext, outVideoPath)
                    val pro = Production(
                        path = outVideoPath
                    )
                    ProDatabase.insertPro(pro)
                    exportVideoDialog?.finishProgress()
                    exportSuccess(pro)
                }

                override fun onProgress(progress: Int, progressTime: Long) {
                    // The log shows progressTime divided by 1,000,000, so 2500000 prints as 2.5;
                    // only progress reaches the dialog.
                    Log.d(
                        tag,
                        "FFmpeg 已处理progressTime:" + progressTime.toDouble() / 1000000 + "秒"
                    )
                    exportVideoDialog?.setProgress(progress)
                }

                // Cancel and error both close the dialog, but only error also shows FFmpeg's
                // message in a toast.
                override fun onCancel() {
                    Log.d(tag, "FFmpeg onCancel")
                    exportVideoDialog?.dismiss()
                }

                override fun onError(message: String) {
                    Log.d(tag, "FFmpeg onError $message")
                    exportVideoDialog?.dismiss()
                    Toast.makeText(this@VideoBackRunActivity, message, Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Shows a non-cancellable alert whose only button closes the export dialog and finishes the
     * activity.
     */
    private fun exportVideoSuccess(path: String) {
        alert {
            setCancelable(false)
            setMessage(getString(R.string.export_video_success_hint))
            positiveButton(android.R.string.yes) {
                exportVideoDialog?.dismiss()
                finish()
            }
        }.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps a dialog that is still showing mid-export from staying attached to
        // a destroyed activity.
        exportVideoDialog?.dismiss()
    }
}
