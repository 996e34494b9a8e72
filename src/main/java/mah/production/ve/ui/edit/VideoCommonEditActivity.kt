/*
 * Runs a prepared FFmpeg command over one video, with a player to preview it and an edit menu. The
 * launching intent supplies the video path, the command template and a title string resource,
 * which doOnCreate and initView read. Once the view model reports the video's info, the observer
 * keeps it, passes it to the menu plugin and hides the loading bar. exportVideo then copies the
 * template, fills in the input and a new output path, and runs it through RxFFmpeg while a
 * progress dialog tracks it; a finished run is scanned into the media library and saved as a
 * Production.
 */
package mah.production.ve.ui.edit

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.util.Log

import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import mah.production.ve.R
import mah.production.ve.core.FFmpegCommand
import mah.production.ve.core.VideoInfo
import mah.production.ve.framework.plugin.BasePlugin
import mah.production.ve.framework.utils.AlbumUtils
import mah.production.ve.plugin.VideoEditMenuPlugin
import mah.production.ve.plugin.VideoPlayerPlugin
import mah.production.ve.repository.db.ProDatabase
import mah.production.ve.repository.db.Production
import mah.production.ve.ui.common.BaseVideoActivity
import mah.production.ve.ui.common.BaseVideoEditModel
import mah.production.ve.ui.common.ExportVideoDialog
import mah.production.ve.utils.FilesUtils

class VideoCommonEditActivity : BaseVideoActivity() {

    private lateinit var videoPath: String
    /**
     * The command template from the intent; exportVideo never runs it directly but works on a
     * copy.
     */
    private lateinit var ffmpegCommand: ArrayList<String>
    private lateinit var viewModel: BaseVideoEditModel
    private val playerPlugin = VideoPlayerPlugin()
    private val menuPlugin = VideoEditMenuPlugin()
    private var videoInfo: VideoInfo? = null

    override fun initPlugins(): List<BasePlugin> {
        // Both plugins are returned, and their views are wired up in initView.
        return arrayListOf(playerPlugin, menuPlugin)
    }

    override fun doOnCreate(savedInstanceState: Bundle?) {
        super.doOnCreate(savedInstanceState)
        setContentView(R.layout.activity_video_common_edit)
        videoPath = intent.getStringExtra("video_path")
        ffmpegCommand = intent.getStringArrayListExtra("ffmpeg_command")
        viewModel = ViewModelProviders.of(this).get(BaseVideoEditModel::class.java)
    }

    override fun initView() {
        super.initView()
        // If the "title_res" extra is missing, initActionBar receives 0.
        initActionBar(intent.getIntExtra("title_res", 0))
        val playerView = findViewById<PlayerView>(R.id.simpleExoPlayerView)
        val contorlView = findViewById<PlayerControlView>(R.id.exoPlayerControls)
        playerPlugin.initPlayer(playerView, contorlView, videoPath)
        val rootView = findViewById<ConstraintLayout>(R.id.menuRootView)
        menuPlugin.initView(rootView)
    }

    override fun initObserver() {
        super.initObserver()
        viewModel.videoInfo.observe(this, Observer { info ->
            videoInfo = info
            menuPlugin.initVideoInfo(info)
            val progress = findViewById<ProgressBar>(R.id.progressBar)
            // The progress bar stays visible until the first info arrives, which is also when
            // exportVideo stops returning early.
            progress.visibility = View.GONE
        })
    }

    override fun initLoad() {
        super.initLoad()
        viewModel.getVideoInfo(videoPath)
    }

    override fun exportVideo() {
        super.exportVideo()
        // Nothing is exported until the observer has stored the info, although super.exportVideo()
        // has already run.
        if (videoInfo == null) return
        val outVideoPath = FilesUtils.genOutVideoFilePath()
        // Copying leaves ffmpegCommand unchanged by the path updates below, so every export starts
        // again from the same template.
        val cmd = ArrayList(ffmpegCommand)
        // Input and output are set on the copy to the shown video and the new file, whatever paths
        // the template held.
        FFmpegCommand.updateInputPath(cmd, videoPath)
        FFmpegCommand.updateOutputPath(cmd, outVideoPath)
        Log.d(tag, "FFmpeg commands: ${cmd.joinToString(separator = " ")}")
        exportVideoDialog = ExportVideoDialog(this)
        // The dialog is sized from the video's width and height, and bitmap[0] requires at least
        // one bitmap in the info.
        exportVideoDialog?.show(
            videoInfo!!.width,
            videoInfo!!.height,
            videoInfo!!.bitmap[0]
        )
        exportDisposable = RxFFmpegInvoke.getInstance()
            .runCommandRxJava(cmd.toTypedArray())
            .subscribeWith(object : RxFFmpegSubscriber() {
                override fun onFinish() {
                    Log.d(tag, "FFmpeg onFinish")
                    // Scanning and inserting the Production come before completing the dialog, so
                    // exportSuccess receives a record that is already stored.
                    AlbumUtils.scanFile(baseContext, outVideoPath)
                    val pro = Production(
                        path = outVideoPath
                    )
                    ProDatabase.insertPro(pro)
                    exportVideoDialog?.finishProgress()
                    exportSuccess(pro)
                }

                override fun onProgress(progress: Int, progressTime: Long) {
                    // progressTime is divided by 1,000,000 for the log, so 1500000 prints as 1.5;
                    // only progress drives the dialog.
                    Log.d(
                        tag,
                        "FFmpeg 已处理progressTime:" + progressTime.toDouble() / 1000000 + "秒"
                    )
                    exportVideoDialog?.setProgress(progress)
                }

                // Cancel and error both close the dialog, but only error reports FFmpeg's message
                // in a toast.
                override fun onCancel() {
                    Log.d(tag, "FFmpeg onCancel")
                    exportVideoDialog?.dismiss()
                }

                override fun onError(message: String) {
                    Log.d(tag, "FFmpeg onError $message")
                    exportVideoDialog?.dismiss()
                    Toast.makeText(this@VideoCommonEditActivity, message, Toast.LENGTH_SHORT).show()
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes a dialog still open from a running export, so it does not outlive the activity.
        exportVideoDialog?.dismiss()
    }
}
