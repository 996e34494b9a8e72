/*
 * Trims a video to a chosen time range, or turns that range into a GIF, and exports the result
 * with FFmpeg. The intent supplies the source path and the mode. The view model loads the video
 * info, and the observer then fills in the range bar, the thumbnail strip and the menu. The range
 * bar listener keeps the crop bounds in two fields and moves the preview player to match, while a
 * 100 ms timer pauses playback near the right bound after each drag. exportVideo builds an FFmpeg
 * argument list from those bounds and the GIF settings, and on finish stores the output as a
 * Production record.
 */
package mah.production.ve.ui.edit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.util.Log
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar

import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_video_duration_crop.*

import mah.production.ve.R
import mah.production.ve.core.VideoInfo
import mah.production.ve.framework.plugin.BasePlugin
import mah.production.ve.framework.rxjava.RxSchedulers
import mah.production.ve.framework.utils.AlbumUtils
import mah.production.ve.framework.utils.msToHourMinSec
import mah.production.ve.plugin.VideoEditMenuPlugin
import mah.production.ve.plugin.VideoPlayerPlugin
import mah.production.ve.repository.db.ProDatabase
import mah.production.ve.repository.db.Production
import mah.production.ve.ui.common.BaseVideoActivity
import mah.production.ve.ui.common.BaseVideoEditModel
import mah.production.ve.ui.common.ExportVideoDialog
import mah.production.ve.utils.FilesUtils

import org.jetbrains.anko.alert

class VideoEditActivity : BaseVideoActivity() {

    private val playerPlugin = VideoPlayerPlugin()
    private val menuPlugin = VideoEditMenuPlugin()
    override fun initPlugins(): List<BasePlugin> = arrayListOf(playerPlugin, menuPlugin)

    private lateinit var viewModel: BaseVideoEditModel
    private lateinit var videoPath: String
    /**
     * Stays null until the view model's observer fires, so exportVideo and the DPI listener do
     * nothing before the video info has loaded.
     */
    private var videoInfo: VideoInfo? = null
    private var movieDuration = 0L
    /**
     * Crop bounds in milliseconds, kept as floats because the range bar reports floats; the
     * observer resets them to zero and the full duration.
     */
    private var movieCropStartTime = 0f
    private var movieCropRightTime = 0f

    /**
     * Selects GIF mode, which adds the DPI and FRAME menus, the GIF title and the GIF FFmpeg
     * command.
     */
    private var isToGift = false
    private var disposable: Disposable? = null
    /**
     * Set when a range drag ends and cleared once the timer pauses playback near the right bound,
     * so the pause happens once per drag.
     */
    private var iaHaveEndTime = false

    //gif
    private var gifWidth = 240
    /**
     * Output GIF size in pixels, 240x240 until the DPI slider moves.
     */
    private var gifHeight = 240
    /**
     * Frame rate passed to FFmpeg's -r option in GIF mode.
     */
    private var frame = 7

    override fun doOnCreate(savedInstanceState: Bundle?) {
        super.doOnCreate(savedInstanceState)
        setContentView(R.layout.activity_video_duration_crop)
        // The extra is assigned to a non-null String, so it must be present; the companion
        // startActivity always sets it.
        videoPath = intent.getStringExtra("video_path")
        isToGift = intent.getBooleanExtra("video_to_gift", false)
        viewModel = ViewModelProviders.of(this).get(BaseVideoEditModel::class.java)
    }

    override fun initView() {
        Log.d(tag, "videoPath: $videoPath")
        initActionBar(if (isToGift)
            R.string.title_video_gif else
            R.string.title_video_duration_crop)

        playerPlugin.initPlayer(simpleExoPlayerView, exoPlayerControls, videoPath)
        // Only GIF mode gets DPI and frame controls, and plain cropping passes an empty menu list.
        menuPlugin.initView(menuRootView, if (isToGift)
            arrayListOf(VideoEditMenuPlugin.Type.DPI,
                VideoEditMenuPlugin.Type.FRAME) else arrayListOf())
        setRangeSeekBarListener()

        menuPlugin.setOnRangeChangedListenerDpi(object : OnRangeChangedListener {
            override fun onStartTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {
            }

            override fun onStopTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {
            }

            override fun onRangeChanged(view: RangeSeekBar, leftValue: Float, rightValue: Float, isFromUser: Boolean) {
                videoInfo?.let { info ->
                    gifWidth = (info.width * leftValue / 100).toInt()
                    gifHeight = (info.height * leftValue / 100).toInt()
                }
            }
        })

        menuPlugin.setOnRangeChangedListenerFrame(object : OnRangeChangedListener {
            override fun onStartTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {

            }

            override fun onStopTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {

            }

            override fun onRangeChanged(view: RangeSeekBar, leftValue: Float, rightValue: Float, isFromUser: Boolean) {
                // The slider value is truncated, so 7.8 becomes 7 frames per second.
                frame = leftValue.toInt()
                view.setIndicatorText(getString(R.string.frame_sec, frame.toString()))
            }
        })
    }

    override fun initLoad() {
        super.initLoad()

        // The result arrives through the videoInfo LiveData observed in initObserver, not as a
        // return value.
        viewModel.getVideoInfo(videoPath)

        initTimer()
    }

    override fun initObserver() {
        viewModel.videoInfo.observe(this, Observer { videoInfo ->
            this.videoInfo = videoInfo
            movieDuration = videoInfo.duration
            // Resets the crop to the whole video, so exporting without dragging covers the full
            // clip.
            movieCropStartTime = 0f
            movieCropRightTime = videoInfo.duration.toFloat()
            rangeSeekBar.setRange(0f, videoInfo.duration.toFloat(), 1000f)
            rangeSeekBar.setProgress(0f, videoInfo.duration.toFloat())

            // Each thumbnail gets zero width and weight 1, so the bitmaps share the strip equally;
            // ten bitmaps each take one tenth.
            videoInfo.bitmap.forEach { bitmap ->
                val imageView = ImageView(this)
                imageView.setImageBitmap(bitmap)
                imageView.scaleType = ImageView.ScaleType.FIT_XY
                val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)

                imageWrapper.addView(imageView, params)
            }
            playerPlugin.player?.seekTo(0)
            progressBar.visibility = View.GONE

            menuPlugin.initVideoInfo(videoInfo)
        })
    }

    private fun initTimer() {
        // Ticks are observed on the UI scheduler because the player is read and paused there.
        disposable = Observable.interval(100, TimeUnit.MILLISECONDS)
                .subscribeOn(RxSchedulers.computation())
                .observeOn(RxSchedulers.ui())
                .subscribe {
                    playerPlugin.player?.let { player ->
                        val currentPosition = player.currentPosition
                        val interval = Math.abs(currentPosition - movieCropRightTime.toLong())
                        // Pauses once playback is within 300 ms of the right bound, for example a
                        // bound of 5000 and a position of 4750 give 250. The zero checks keep the
                        // initial state, position 0 and bound 0, from triggering it, and a 300 ms
                        // window is wider than the 100 ms tick.
                        if (iaHaveEndTime && interval < 300 && ((currentPosition != 0L) && (movieCropRightTime.toLong() != 0L))) {
                            playerPlugin.player?.playWhenReady = false
                            iaHaveEndTime = false
                        }
                    }
                }
    }

    private fun setRangeSeekBarListener() {
        rangeSeekBar.setOnRangeChangedListener(object : OnRangeChangedListener {

            // Recorded when a touch starts; it decides which bound the preview seeks to while
            // dragging.
            private var isLeftMove = false
            private var lastTime = 0L
            override fun onStopTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {
                // On release, playback restarts from the start bound and the timer is armed to
                // stop it at the right bound.
                playerPlugin.player?.seekTo(movieCropStartTime.toLong())
                playerPlugin.player?.playWhenReady = true
                iaHaveEndTime = true
            }

            override fun onRangeChanged(view: RangeSeekBar, leftValue: Float, rightValue: Float, isFromUser: Boolean) {
                playerPlugin.player?.let { player ->
                    movieCropStartTime = leftValue
                    movieCropRightTime = rightValue
                    Log.d(tag, "onRangeChanged movieCropStartTime:$movieCropStartTime movieCropRightTime:$movieCropRightTime")
                    movieCropDurationTextView.text = ((movieCropRightTime - movieCropStartTime).toLong()).msToHourMinSec(isHaveHour = true, isHaveMs = true)
                    Log.d(tag, "===currentPosition=" + player.currentPosition)
                    // The preview jumps to the thumb being dragged, so the user sees the frame at
                    // that bound.
                    val seek = if (isLeftMove) movieCropStartTime else movieCropRightTime
                    // The bounds and the duration text update in any state, but the preview only
                    // seeks and pauses when the player is ready.
                    if (player.playbackState == Player.STATE_READY) {
                        Log.d(tag, "===seek=" + seek.toLong())
                        player.seekTo(seek.toLong())
                        player.playWhenReady = false
                        lastTime = System.currentTimeMillis()
                    }
                }
            }

            override fun onStartTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {
                isLeftMove = isLeft
            }
        })
    }

    override fun exportVideo() {
        videoInfo?.let { videoInfo ->

            exportVideoDialog = ExportVideoDialog(this)
            // The first thumbnail serves as the dialog's preview image.
            exportVideoDialog?.show(videoInfo.width, videoInfo.height, videoInfo.bitmap[0])
            val outVideoFilePath = FilesUtils.genOutVideoFilePath()
            val outGifFilePath = FilesUtils.genOutGifFilePath()
            val startTime = movieCropStartTime.toLong().msToHourMinSec(isHaveHour = true, isHaveMs = true)
            // Both values are formatted from milliseconds; a crop from 2500 to 7500 gives a 2.5 s
            // start and a 5 s duration.
            val duration = ((movieCropRightTime - movieCropStartTime).toLong()).msToHourMinSec(isHaveHour = true, isHaveMs = true)
            val commands = arrayListOf<String>()
            // The GIF command puts -ss after -i, making it an output option, while the video
            // command puts it before -i so FFmpeg seeks the input before decoding.
            if (isToGift) {
                commands.apply {
                    add("ffmpeg")
                    add("-i")
                    add(videoPath)
                    add("-t")
                    add(duration)
                    add("-ss")
                    add(startTime)
                    add("-s")
                    add("${gifWidth}x$gifHeight")
                    add("-r")
                    add("$frame")
                    add(outGifFilePath)
                }
            } else {
                commands.apply {
                    add("ffmpeg")
                    add("-ss")
                    add(startTime)
                    add("-i")
                    add(videoPath)
                    add("-t")
                    add(duration)
                    // Three encoder threads, the fastest x264 preset, and -strict -2, which allows
                    // experimental codecs.
                    add("-threads")
                    add("3")
                    add("-preset")
                    add("ultrafast")
                    add("-strict")
                    add("-2")
                    add(outVideoFilePath)
                }
            }
            Log.d(tag, "FFmpeg commands: ${commands.joinToString(" ")}")
            // The subscription is kept in exportDisposable and runs the argument array through
            // RxFFmpeg, reporting back through the callbacks below.
            exportDisposable = RxFFmpegInvoke.getInstance()
                    .runCommandRxJava(commands.toTypedArray())
                    .subscribeWith(object : RxFFmpegSubscriber() {
                        override fun onFinish() {
                            Log.d(tag, "FFmpeg onFinish")
                            AlbumUtils.scanFile(baseContext, if (isToGift) outGifFilePath else outVideoFilePath)
                            // The record is inserted right after the file is scanned, and the same
                            // Production object is then passed to exportSuccess; GIFs get
                            // TYPE_GIF.
                            val production = if (isToGift) {
                                // TYPE_GIF marks the production as a GIF. Videos keep the default
                                // type.
                                Production(path = outGifFilePath, type = Production.TYPE_GIF)
                                        .also { production -> ProDatabase.insertPro(production) }
                            } else {
                                Production(path = outVideoFilePath)
                                        .also { production -> ProDatabase.insertPro(production) }
                            }

                            exportVideoDialog?.finishProgress()
                            exportSuccess(production)
                        }

                        override fun onProgress(progress: Int, progressTime: Long) {
                            Log.d(tag, "FFmpeg 已处理progressTime:${progressTime / 1000000.toDouble()}秒")
                            // progressTime is in microseconds, as the log's division by 1,000,000
                            // shows, so the crop length in ms is scaled by 1000. For example,
                            // 2,500,000 µs of a 5000 ms crop gives 50 percent.
                            var rate = (progressTime / ((movieCropRightTime - movieCropStartTime) * 1000) * 100).toDouble()
                            // Values of 3 or less are raised to 3, so the bar always shows some
                            // progress.
                            if (rate <= 3) {
                                rate = 3.0
                            }
                            exportVideoDialog?.setProgress(rate)
                        }

                        override fun onCancel() {
                            Log.d(tag, "FFmpeg onCancel")
                            exportVideoDialog?.dismiss()
                        }

                        // On failure the dialog closes and FFmpeg's message is shown as a toast.
                        override fun onError(message: String) {
                            Log.d(tag, "FFmpeg onError $message")
                            exportVideoDialog?.dismiss()
                            Toast.makeText(this@VideoEditActivity, message, Toast.LENGTH_SHORT).show()
                        }
                    })
        }
    }

    override fun deleteProduction() {
        super.deleteProduction()
        // The export dialog is also closed when a production is deleted.
        exportVideoDialog?.dismiss()
    }

    private fun exportVideoSuccess() {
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
        // Stops the 100 ms timer so it no longer reads the player once the activity is gone.
        disposable?.dispose()
        exportVideoDialog?.dismiss()
    }

    companion object {
        /**
         * toGift defaults to false, which opens plain duration cropping.
         */
        fun startActivity(context: Context, videoPath: String, toGift: Boolean = false) {
            context.startActivity(Intent(context, VideoEditActivity::class.java)
                    .putExtra("video_path", videoPath)
                    .putExtra("video_to_gift", toGift))
        }
    }
}
