/*
 * Resolution menu whose seek bar is a percentage, 1 to 100, of the source video's size. Each
 * change turns the percentage into a rounded width and height, shows them as the seek bar's
 * indicator text and passes the event on to an outside listener. Preset buttons and the minus and
 * plus buttons set the percentage from a target width. All conversions need videoInfo and do
 * nothing while it is null.
 */
package mah.production.ve.plugin

import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import mah.production.ve.R
import mah.production.ve.core.VideoInfo

class VideoMenuDpi(type: VideoEditMenuPlugin.Type, tabView: View, view: ViewStub) : VideoVideoMenu(type, tabView, view) {

    private var listener: OnRangeChangedListener? = null

    private val rangeSeekBar: RangeSeekBar = rootView.findViewById(R.id.rangeSeekBarDpi)
    private val suggestDpiWrapper: ViewGroup = rootView.findViewById(R.id.suggestDpiWrapper)
    private val less: View = rootView.findViewById(com.fuli.jianji.R.id.less)
    private val add: View = rootView.findViewById(com.fuli.jianji.R.id.add)

    private var width: Int = 0
    private var height: Int = 0

    init {
        rangeSeekBar.setIndicatorTextDecimalFormat("0")
        rangeSeekBar.setRange(1F, 100F)
        rangeSeekBar.setProgress(50F)

        // 建议分辨率按钮的 tag 为目标宽度
        for (i in 0 until suggestDpiWrapper.childCount) {
            suggestDpiWrapper.getChildAt(i).setOnClickListener { v ->
                if (v != null) {
                    val dpi = v.tag.toString().toFloat()
                    setRangSeekBarDpiProgress(dpi)
                }
            }
        }

        rangeSeekBar.setOnRangeChangedListener(object : OnRangeChangedListener {
            override fun onRangeChanged(view: RangeSeekBar, leftValue: Float, rightValue: Float, isFromUser: Boolean) {
                videoInfo?.let { info ->
                    width = (info.width * leftValue / 100 + 0.5).toInt()
                    height = (info.height * leftValue / 100 + 0.5).toInt()
                    rangeSeekBar.setIndicatorText("${width}x$height")
                    // The outside listener is only told of changes while a video is set.
                    listener?.onRangeChanged(view, leftValue, rightValue, isFromUser)
                }
            }

            override fun onStartTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {
                listener?.onStartTrackingTouch(view, isLeft)
            }

            override fun onStopTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {
                listener?.onStopTrackingTouch(view, isLeft)
            }
        })

        less.setOnClickListener {
            videoInfo?.let { info ->
                val dpi = ((width - 1).toFloat() / info.width) * 100
                rangeSeekBar.setProgress(if (dpi > 1) dpi else 1F)
            }
        }

        add.setOnClickListener {
            videoInfo?.let { info ->
                val dpi = ((width + 1).toFloat() / info.width) * 100
                rangeSeekBar.setProgress(if (dpi <= 100) dpi else 100F)
            }
        }

    }

    /**
     * Takes a target width in pixels, not a percentage; 240 on a 1920-wide video gives 12.5, and
     * any width at or above the source gives 100.
     */
    private fun setRangSeekBarDpiProgress(width: Float) {
        videoInfo?.run {
            if (width >= videoInfo!!.width) rangeSeekBar.setProgress(100F)
            else rangeSeekBar.setProgress((width / videoInfo!!.width) * 100)
        }
    }

    override fun initVideoInfoFinish() {
        // Starts each new video at the 240-pixel-wide preset.
        setRangSeekBarDpiProgress(240F)
    }

    fun setOnRangeChangedListener(listener: OnRangeChangedListener) {
        this.listener = listener
    }

}
