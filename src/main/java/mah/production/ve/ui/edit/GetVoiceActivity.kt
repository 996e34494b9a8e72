/*
 * Extracts the audio track of a video into an MP3 file. The path comes from the "video_path"
 * extra; the video plays in the player plugin while the shared view model loads its info. Export
 * runs an ffmpeg command through RxFFmpeg and shows progress in an export dialog. On finish it
 * scans the new file and shows a success alert, which closes the screen. Export needs the loaded
 * video info, so it does nothing until the observer has stored it.
 */
package mah.production.ve.ui.edit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.exoplayer2.util.Log
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import mah.production.ve.R
import mah.production.ve.core.VideoInfo
import mah.production.ve.framework.plugin.BasePlugin
import mah.production.ve.framework.utils.AlbumUtils
import mah.production.ve.plugin.VideoPlayerPlugin
import mah.production.ve.ui.common.BaseVideoActivity
import mah.production.ve.ui.common.BaseVideoEditModel
import mah.production.ve.ui.common.ExportVideoDialog
import mah.production.ve.utils.FilesUtils
import org.jetbrains.anko.alert

class GetVoiceActivity : BaseVideoActivity() {

    private val playerPlugin = VideoPlayerPlugin()
    private lateinit var videoPath: String
    private lateinit var viewModel: BaseVideoEditModel
    /**
     * Set only by the observer in initObserver. It stays null until getVideoInfo delivers, and
     * exportVideo returns early while it is null.
     */
    private var videoInfo: VideoInfo? = null

    override fun initPlugins(): List<BasePlugin> {
        return arrayListOf(playerPlugin)
    }

    override fun doOnCreate(savedInstanceState: Bundle?) {
        super.doOnCreate(savedInstanceState)
        setContentView(R.layout.activity_get_voice)
        // Reads the extra under the same key that startActivity in the companion object writes, so
        // the two keys must match.
        videoPath = intent.getStringExtra("video_path")
        viewModel = ViewModelProviders.of(this).get(BaseVideoEditModel::class.java)
    }

    override fun initView() {
        Log.d(tag, "videoPath: $videoPath")
        initActionBar(R.string.get_voice)

        // 初始化视频播放器
        playerPlugin.initPlayer(
            findViewById(R.id.simpleExoPlayerView),
            findViewById(R.id.exoPlayerControls),
            videoPath
        )
    }

    override fun initObserver() {
        viewModel.videoInfo.observe(this, Observer {
            videoInfo = it
        })
    }

    override fun initLoad() {
        super.initLoad()
        // The result arrives asynchronously and reaches videoInfo only through the LiveData
        // observer set up in initObserver.
        viewModel.getVideoInfo(videoPath, 1)
    }

    override fun exportVideo() {
        super.exportVideo()
        if (videoInfo == null) {
            return
        }
        // The output path only names the target. The format and sample rate come from the ffmpeg
        // arguments below.
        val outVideoPath = FilesUtils.genOutMp3FilePath()
        val commands = ArrayList<String>()
        // The command built is "ffmpeg -i <videoPath> -f mp3 -ar 16000 <outVideoPath>". It forces
        // the MP3 format and resamples the audio to 16000 Hz.
        commands.add("ffmpeg")
        commands.add("-i")
        commands.add(videoPath)
        commands.add("-f")
        commands.add("mp3")
        commands.add("-ar")
        commands.add("16000")
        commands.add(outVideoPath)
        Log.d(tag, "FFmpeg commands: ${commands.joinToString(" ")}")

        exportVideoDialog = ExportVideoDialog(this)
        // The dialog shows the video's size and its first bitmap, so videoInfo.bitmap must hold at
        // least one entry here.
        exportVideoDialog?.show(videoInfo!!.width, videoInfo!!.height, videoInfo!!.bitmap[0])

        // The subscriber callbacks drive the dialog. Progress updates it, finish scans the file
        // and opens the success alert, and cancel or error dismisses it.
        exportDisposable = RxFFmpegInvoke.getInstance().runCommandRxJava(commands.toTypedArray()).subscribeWith(
            object : RxFFmpegSubscriber() {
                override fun onFinish() {
                    Log.d(tag, "FFmpeg onFinish")
                    AlbumUtils.scanFile(baseContext, outVideoPath)
                    exportVideoDialog?.finishProgress()
                    exportVideoSuccess(outVideoPath)
                }

                override fun onProgress(progress: Int, progressTime: Long) {
                    // progressTime is divided by 1,000,000 to log seconds, so 2,500,000 logs as
                    // 2.5.
                    Log.d(tag, "FFmpeg 已处理progressTime:${progressTime.toDouble() / 1000000}秒")
                    exportVideoDialog?.setProgress(progress)
                }

                override fun onCancel() {
                    Log.d(tag, "FFmpeg onCancel")
                    exportVideoDialog?.dismiss()
                }

                override fun onError(message: String) {
                    Log.d(tag, "FFmpeg onError $message")
                    exportVideoDialog?.dismiss()
                    Toast.makeText(this@GetVoiceActivity, message, Toast.LENGTH_SHORT).show()
                }
            }
        )
    }

    /**
     * The alert cannot be cancelled, so its positive button is the only way out. That button
     * dismisses the export dialog and finishes the activity.
     */
    private fun exportVideoSuccess(path: String) {
        alert {
            isCancelable = false
            message = getString(R.string.export_voice_success, path)
            positiveButton(android.R.string.yes) {
                exportVideoDialog?.dismiss()
                finish()
            }
        }.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses a dialog that is still open so it is not left on a destroyed activity.
        exportVideoDialog?.dismiss()
    }

    companion object {
        fun startActivity(context: Context, videoPath: String) {
            context.startActivity(
                Intent(
                    context, GetVoiceActivity::class.java
                ).putExtra("video_path", videoPath)
            )
        }

    }

}
