/*
 * Builds a tab bar of video edit menus, resolution and frame rate, from views under a root view
 * and switches between their panels. initView must run first: it creates the menus, wires each tab
 * to a shared click handler, shows only the tabs whose type is in showTypes and then clicks the
 * first visible tab. initVideoInfo stores the video and forwards it to every menu made so far. The
 * two listener setters forward a seek bar listener to the matching menu and do nothing before
 * initView.
 */
package mah.production.ve.plugin

import android.view.View
import com.jaygoo.widget.OnRangeChangedListener
import mah.production.ve.R
import mah.production.ve.core.VideoInfo
import mah.production.ve.framework.plugin.BasePlugin

class VideoEditMenuPlugin : BasePlugin() {

    var videoInfo: VideoInfo? = null

    /**
     * If this runs before initView, the menu list is still empty, so the video is stored here but
     * no menu receives it.
     */
    fun initVideoInfo(videoInfo: VideoInfo?) {
        this.videoInfo = videoInfo
        menus.forEach { videoMenu -> videoMenu.initVideoInfo(this.videoInfo) }
    }

    enum class Type {
        DPI,
        FRAME
    }

    /**
     * The order of insertion, DPI then FRAME, decides which visible tab initView selects.
     */
    private val menus: MutableList<VideoVideoMenu> = mutableListOf()

    private lateinit var rootView: View
    private lateinit var menuTabWrapper: View

    private var videoMenuDpi: VideoMenuDpi? = null
    private var videoMenuFrame: VideoMenuFrame? = null

    fun initView(rootView: View, showTypes: ArrayList<Type>? = null) {
        this.rootView = rootView

        menuTabWrapper = rootView.findViewById(R.id.menuTabWrapper)

        videoMenuDpi = VideoMenuDpi(Type.DPI, rootView.findViewById(R.id.dpi), rootView.findViewById(R.id.dpiViewStub))
        menus.add(videoMenuDpi!!)
        videoMenuFrame = VideoMenuFrame(Type.FRAME, rootView.findViewById(R.id.frame), rootView.findViewById(R.id.frameViewStub))
        menus.add(videoMenuFrame!!)

        menus.forEach { videoMenu ->
            videoMenu.tabView.setOnClickListener(menuItemClickListener)
        }

        // A null or empty showTypes hides every tab and every panel, and no tab is selected.
        menus.forEach { videoMenu ->
            videoMenu.tabView.visibility = if ((showTypes?.indexOf(videoMenu.type) ?: -1) > -1) View.VISIBLE else View.GONE
            if (videoMenu.tabView.visibility == View.VISIBLE) videoMenu.show() else videoMenu.hide()
        }

        // Clicking goes through menuItemClickListener, so the first visible tab's panel is the one
        // left open.
        menus.firstOrNull { it.tabView.visibility == View.VISIBLE }?.run {
            tabView.callOnClick()
        }
    }

    fun setOnRangeChangedListenerDpi(listener: OnRangeChangedListener) {
        videoMenuDpi?.setOnRangeChangedListener(listener)
    }

    fun setOnRangeChangedListenerFrame(listener: OnRangeChangedListener) {
        videoMenuFrame?.setOnRangeChangedListener(listener)
    }

    /**
     * The clicked view is matched against the tab views; first throws if the view is not a
     * registered tab, which cannot happen while the handler is set only on tabs.
     */
    private val menuItemClickListener: (View) -> Unit = { menuItemView ->

        menus.first { it.tabView == menuItemView }.also { menu ->
            // 关闭所有已经显示的view
            menus.filter { it.isVisible() }.forEach { it.hide() }
            // 显示当前menu
            menu.show()
        }
    }

}
