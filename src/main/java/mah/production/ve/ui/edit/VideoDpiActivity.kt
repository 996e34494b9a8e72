/*
 * Scales a video to a size the user picks with a slider, then re-encodes it with FFmpeg. The
 * player and DPI menu plugins are set up in initView, and initLoad asks the view model for video
 * info. The observer stores that info, hands it to the menu and hides the progress bar. The slider
 * listener turns its percentage into the shared width and height fields, which stay 0 until it
 * fires after the info has arrived. exportVideo reads those fields to build the scale command, and
 * when it finishes the output is scanned and saved as a Production.
 */
package mah.production.ve.ui.edit

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.exoplayer2.util.Log
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import kotlinx.android.synthetic.main.activity_video_dpi.*
import mah.production.ve.R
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

/**
 * 调整视频分辨率
 *
 */
class VideoDpiActivity : BaseVideoActivity() {

    private val playerPlugin: VideoPlayerPlugin = VideoPlayerPlugin()
    private val menuPlugin: VideoEditMenuPlugin = VideoEditMenuPlugin()

    private lateinit var viewModel: BaseVideoEditModel

    private lateinit var videoPath: String

    private var videoInfo: VideoInfo? = null

    private var width: Int = 0
    private var height: Int = 0

    override fun initPlugins(): List<BasePlugin> {
        return arrayListOf(playerPlugin, menuPlugin)
    }

    override fun doOnCreate(savedInstanceState: Bundle?) {
        super.doOnCreate(savedInstanceState)

        setContentView(R.layout.activity_video_dpi)

        // The caller must supply the video_path extra: the field is a non-null String, so a
        // missing value fails at this assignment.
        videoPath = intent.getStringExtra("video_path")

        viewModel = ViewModelProviders.of(this).get(BaseVideoEditModel::class.java)
    }

    override fun initView() {
        super.initView()

        initActionBar(R.string.title_video_dpi)

        playerPlugin.initPlayer(
            simpleExoPlayerView,
            exoPlayerControls,
            videoPath
        )

        // Only the DPI menu is shown, so the slider set up next is the only control on this
        // screen.
        menuPlugin.initView(menuRootView, arrayListOf(VideoEditMenuPlugin.Type.DPI))
        menuPlugin.setOnRangeChangedListenerDpi(object : OnRangeChangedListener {
            override fun onRangeChanged(
                view: RangeSeekBar,
                leftValue: Float,
                rightValue: Float,
                isFromUser: Boolean
            ) {
                // Slider moves made before the video info arrives are ignored, so width and height
                // stay at 0.
                videoInfo?.run {
                    // The left value is a percentage of the source size, and both sides use it, so
                    // the aspect ratio is kept apart from truncation: 1920x1080 at 50 gives
                    // 960x540.
                    this@VideoDpiActivity.width = (this.width * leftValue / 100).toInt()
                    this@VideoDpiActivity.height = (this.height * leftValue / 100).toInt()
                }
            }

            override fun onStartTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {

            }

            override fun onStopTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {

            }
        })
    }

    override fun initObserver() {
        super.initObserver()

        // Storing the info here is what makes the slider and export work, and the progress bar
        // stays until the first value arrives.
        viewModel.videoInfo.observe(this, Observer<VideoInfo> {
            videoInfo = it

            menuPlugin.initVideoInfo(it)

            progressBar.visibility = View.GONE
        })
    }

    override fun initLoad() {
        super.initLoad()

        viewModel.getVideoInfo(videoPath, 1)
    }

    override fun exportVideo() {
        super.exportVideo()

        // Export does nothing while the video info is still null.
        videoInfo?.let {
            val outVideoPath = FilesUtils.genOutVideoFilePath()
            /**
             * ffmpeg -i input.mp4 -vf scale=144:120 output.avi
             */
            val commands: ArrayList<String> = arrayListOf()
            commands.add("ffmpeg")
            commands.add("-i")
            commands.add(videoPath)
            commands.add("-vf")
            // Halving and doubling with integer division rounds each side down to an even number,
            // so 961 becomes 960, because common yuv420 encoders reject odd sizes.
            commands.add("scale=${width / 2 * 2}:${height / 2 * 2}")
            commands.add(outVideoPath)
            commands.add("-hide_banner")

            Log.d(tag, "FFmpeg commands: ${commands.joinToString(" ")}")

            // 显示正在导出的窗口
            exportVideoDialog = ExportVideoDialog(this@VideoDpiActivity)
            // The dialog takes the source size and the first entry of bitmap, so that list must
            // not be empty.
            exportVideoDialog?.show(it.width, it.height, it.bitmap[0])

            exportDisposable = RxFFmpegInvoke.getInstance()
                .runCommandRxJava(commands.toTypedArray())
                .subscribeWith(object : RxFFmpegSubscriber() {
                    override fun onFinish() {
                        Log.d(tag, "FFmpeg onFinish")

                        // The new file is scanned into the media store before it is recorded, so
                        // the gallery can find it.
                        AlbumUtils.scanFile(baseContext, outVideoPath)

                        val production = Production(path = outVideoPath)
                        ProDatabase.insertPro(production)

                        // 停止导出的窗口(更新进度为100%)
                        exportVideoDialog?.finishProgress()
                        // 移除导出的窗口
                        exportVideoDialog?.dismiss()

                        // The success callback runs only after the record is saved and the dialog
                        // is gone.
                        exportSuccess(production)
                    }

                    override fun onProgress(progress: Int, progressTime: Long) {
                        // progressTime is in microseconds, so dividing by 1,000,000 logs seconds.
                        Log.d(tag, "FFmpeg 已处理progressTime:${progressTime / 1000000.0}秒")
                        // 显示导出进度
                        exportVideoDialog?.setProgress(progress)
                    }

                    override fun onCancel() {
                        Log.d(tag, "FFmpeg onCancel")
                        // Cancelling only closes the dialog: no record is saved and no message is
                        // shown.
                        exportVideoDialog?.dismiss()
                    }

                    override fun onError(message: String) {
                        Log.d(tag, "FFmpeg onError $message")
                        exportVideoDialog?.dismiss()
                        // The FFmpeg error text is shown to the user as it is.
                        Toast.makeText(this@VideoDpiActivity, message, Toast.LENGTH_SHORT).show()
                    }
                })
        }
    }
}
