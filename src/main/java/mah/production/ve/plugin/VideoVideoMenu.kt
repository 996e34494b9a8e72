/*
 * Base for one panel of the video edit menu, pairing a tab label with a panel inflated from a
 * stub; show and hide switch the panel's visibility and recolour the tab.
 */
package mah.production.ve.plugin

import android.view.View
import android.view.ViewStub
import android.widget.TextView
import mah.production.ve.R
import mah.production.ve.core.VideoInfo
import org.jetbrains.anko.textColorResource

abstract class VideoVideoMenu(val type: VideoEditMenuPlugin.Type, val tabView: View, viewStub: ViewStub) {

    var videoInfo: VideoInfo? = null

    /**
     * Inflated on first access, so the first isVisible, show or hide call inflates the stub, and
     * only once.
     */
    protected val rootView: View by lazy { viewStub.inflate() }

    fun isVisible() = rootView.visibility == View.VISIBLE

    /**
     * Hook for subclasses, called right after videoInfo is set.
     */
    protected open fun initVideoInfoFinish() {}

    fun show() {
        rootView.visibility = View.VISIBLE
        (tabView as TextView).textColorResource = R.color.white
    }

    fun hide() {
        rootView.visibility = View.GONE
        (tabView as TextView).textColorResource = R.color.black_300
    }

    fun initVideoInfo(videoInfo: VideoInfo?) {
        this.videoInfo = videoInfo
        initVideoInfoFinish()
    }

}
