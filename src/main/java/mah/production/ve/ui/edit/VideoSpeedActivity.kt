/*
 * Lets the user pick a playback speed for a video on a slider, then re-encodes the video at that
 * speed with FFmpeg. doOnCreate reads the path and the view model, and initView sets up the player
 * and the slider, whose listener keeps `speed` current. initLoad asks for the video info, and the
 * observer stores it in videoInfo. exportVideo needs that info before it builds a setpts command,
 * runs it through RxFFmpegInvoke and reports progress and the result in an export dialog.
 */
package mah.production.ve.ui.edit

import android.os.Bundle
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.exoplayer2.util.Log
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar

import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import java.math.RoundingMode
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Locale

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.pow

import kotlinx.android.synthetic.main.activity_video_speed.*

import mah.production.ve.R
import mah.production.ve.core.VideoInfo
import mah.production.ve.framework.plugin.BasePlugin
import mah.production.ve.framework.utils.AlbumUtils
import mah.production.ve.framework.utils.msToHourMinSec
import mah.production.ve.plugin.VideoPlayerPlugin
import mah.production.ve.repository.db.ProDatabase
import mah.production.ve.repository.db.Production
import mah.production.ve.ui.common.BaseVideoActivity
import mah.production.ve.ui.common.BaseVideoEditModel
import mah.production.ve.ui.common.ExportVideoDialog
import mah.production.ve.utils.FilesUtils

/**
 *  变速处理
 */
class VideoSpeedActivity: BaseVideoActivity() {
    private val playerPlugin = VideoPlayerPlugin()
    private lateinit var viewModel: BaseVideoEditModel

    /**
     * Set by the view-model observer after initLoad and null until then; exportVideo returns early
     * while it is null.
     */
    private var videoInfo:VideoInfo?=null

    private lateinit var videoPath:String

    /**
     * Factor written into setpts: below 1 shortens the clip (faster), above 1 lengthens it
     * (slower), and 1.0 keeps the original pace.
     */
    private var speed:Double=1.0

    // ffmpeg reads the setpts factor with a '.' decimal point, whatever the device's language
    private val numberFormat=NumberFormat.getNumberInstance(Locale.US).apply {
        // Truncates rather than rounds, so a speed of 0.333 is written as "0.33".
        roundingMode=RoundingMode.DOWN
        maximumFractionDigits=2
    }

    override fun initPlugins(): List<BasePlugin> {
        return arrayListOf(playerPlugin)
    }

    override fun doOnCreate(savedInstanceState: Bundle?) {
        super.doOnCreate(savedInstanceState)
        setContentView(R.layout.activity_video_speed)
        // The "video_path" extra is required; the !! throws if the caller left it out.
        videoPath=intent.getStringExtra("video_path")!!
        viewModel= ViewModelProviders.of(this).get(BaseVideoEditModel::class.java)
    }

    override fun initView() {
        super.initView()
        initActionBar(R.string.title_video_speed)
        playerPlugin.initPlayer(simpleExoPlayerView, exoPlayerControls, videoPath)
        rangeSeekBar.setIndicatorTextDecimalFormat("0")

        //例:  0.5 1 2 4 8
        rangeSeekBar.setProgress(50F)
        // The slider starts at its centre, and the listener maps the centre to a factor of 1.
        rangeSeekBar.setIndicatorText("1x")

        rangeSeekBar.setOnRangeChangedListener(object : OnRangeChangedListener {
            override fun onRangeChanged(
                view: RangeSeekBar,
                leftValue: Float,
                rightValue: Float,
                isFromUser: Boolean
            ) {
                // each 16.67 of progress away from the middle doubles the factor
                val index= ceil(abs( (leftValue-50)/ 16.67 ))-1
                // index picks the doubling band and factor interpolates linearly inside it. At
                // leftValue 50, index is -1 and factor is 0.5+0.5=1. At 66.67, index is 0 and
                // factor is 2. At 75, index is 1 and factor is about 3, between 2 and 4.
                val factor=2.0.pow(index) + ( abs(leftValue-50) - index*16.67 ) / 16.67 *
                        2.0.pow(index)
                // Right of centre speeds up, so speed is the reciprocal: 66.67 gives speed 0.5,
                // labelled "2x". The mirrored 33.33 gives speed 2, labelled "1/2x".
                speed=if(leftValue>50) 1/factor else factor
                rangeSeekBar.setIndicatorText(
                    "${(if(leftValue>50) "" else "1/") +
                            numberFormat.format(factor)}x"
                )
                Log.d(tag,"onRangeChanged  leftValue:$leftValue speed:$speed")
            }
            override fun onStartTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
            }
            override fun onStopTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
            }
        })
    }

    override fun initObserver() {
        super.initObserver()
        //监听视频信息
        viewModel.videoInfo.observe(this, Observer {
            // Kept for export, which reads its duration, width, height and first bitmap.
            videoInfo=it
        })
    }

    override fun initLoad() {
        super.initLoad()
        //获取视频信息
        viewModel.getVideoInfo(videoPath, 1)
    }

    override fun exportVideo() {
        super.exportVideo()
        val videoInfo=this.videoInfo?:return
        //生成待导出的视频名称
        val outVideoPath= FilesUtils.genOutVideoFilePath()
        val commands:MutableList<String> = ArrayList()
        commands.add("ffmpeg")
        commands.add("-i")
        commands.add(videoPath)
        commands.add("-filter:v")
        //PTS：Presentation Time Stamp。PTS主要用于度量解码后的视频帧什么时候被显示出来
        commands.add("setpts=${numberFormat.format(speed)}*PTS")
        //当速度慢于1时需要设置裁剪时间
        if(speed<1){
            commands.add("-ss")
            commands.add("00:00:00")
            commands.add("-t")
            // A faster clip lasts duration times speed. For example, 10000 ms at speed 0.5 gives a
            // 5000 ms limit for -t.
            commands.add(((videoInfo.duration)*speed).toLong()
                .msToHourMinSec(true, true)
            )
        }
        // The output path is added last, after all options, as FFmpeg's output file.
        commands.add(outVideoPath)
        Log.d(tag,"FFmpeg commands: "+commands.joinToString(" "))
        //显示导出弹窗
        exportVideoDialog=ExportVideoDialog(this)
        // The dialog is shown before the command starts, so progress callbacks have a dialog to
        // update.
        exportVideoDialog?.show(videoInfo.width,videoInfo.height,videoInfo.bitmap[0])
        exportDisposable=RxFFmpegInvoke.getInstance()
            .runCommandRxJava(commands.toTypedArray())
            .subscribeWith(object: RxFFmpegSubscriber() {
                override fun onFinish() {
                    Log.d(tag,"FFmpeg onFinish")
                    // The album scan and the database record happen before the dialog closes and
                    // exportSuccess receives the record.
                    AlbumUtils.scanFile(baseContext,outVideoPath)
                    val pro= Production(path = outVideoPath)
                    ProDatabase.insertPro(pro)
                    exportVideoDialog?.finishProgress()
                    exportVideoDialog?.dismiss()
                    exportSuccess(pro)
                }
                override fun onProgress(progress: Int, progressTime: Long) {
                    // progressTime is divided by 1,000,000 to log it in seconds.
                    Log.d(tag,"FFmpeg 已处理progressTime:${progressTime.toDouble()/1000000}秒")
                    exportVideoDialog?.setProgress(progress)
                }
                override fun onCancel() {
                    Log.d(tag,"FFmpeg onCancel")
                    exportVideoDialog?.dismiss()
                }
                // On failure no database record is written; the dialog closes and FFmpeg's message
                // is shown as a toast.
                override fun onError(message: String) {
                    Log.d(tag,"FFmpeg onError $message")
                    exportVideoDialog?.dismiss()
                    Toast.makeText(this@VideoSpeedActivity,
                        message,Toast.LENGTH_SHORT).show()
                }
            })
    }

}
