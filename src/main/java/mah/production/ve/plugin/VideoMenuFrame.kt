/*
 * Frame-rate menu with a seek bar from 1 to 30 that starts at 7 and goes back to 7 for each new
 * video.
 */
package mah.production.ve.plugin

import android.view.View
import android.view.ViewStub
import com.fuli.jianji.R
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar

class VideoMenuFrame(type: VideoEditMenuPlugin.Type, tabView: View, view: ViewStub) : VideoVideoMenu(type, tabView, view) {

    private val rangeSeekBar: RangeSeekBar = rootView.findViewById(R.id.rangeSeekBar)

    init {
        rangeSeekBar.setIndicatorTextDecimalFormat("0")
        rangeSeekBar.setRange(1F, 30F)
        rangeSeekBar.setProgress(7F)
    }

    override fun initVideoInfoFinish() {
        rangeSeekBar.setProgress(7F)
    }

    fun setOnRangeChangedListener(listener: OnRangeChangedListener) {
        // The listener goes straight to the seek bar and replaces any earlier one, so there is no
        // indicator text formatting here.
        rangeSeekBar.setOnRangeChangedListener(listener)
    }

}
