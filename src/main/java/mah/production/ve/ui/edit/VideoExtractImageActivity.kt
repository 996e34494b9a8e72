/*
 * Lets the user choose a time range on a video with a two-thumb seek bar, preview that position in
 * a player, capture the frame at the left thumb's time as an image, and send the captured images
 * to a splicing screen. initLoad asks the view model for video info, and initObserver then sets
 * the seek bar range and fills a thumbnail strip. The seek bar listener writes the chosen times
 * into shared fields that the screenshot button and the touch-stop handler read. Captured images
 * pile up in the export adapter's list, which the export menu item turns into paths.
 */
package mah.production.ve.ui.edit

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.util.Log
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar

import kotlinx.android.synthetic.main.activity_video_extract_image.*

import mah.production.ve.R
import mah.production.ve.core.VideoHelper
import mah.production.ve.core.VideoInfo
import mah.production.ve.framework.plugin.BasePlugin
import mah.production.ve.framework.utils.AlbumUtils
import mah.production.ve.plugin.VideoPlayerPlugin
import mah.production.ve.ui.common.BaseVideoActivity
import mah.production.ve.ui.common.BaseVideoEditModel
import mah.production.ve.ui.edit.image.ImageSpliceActivity
import mah.production.ve.ui.home.ExportProductionAdapter

class VideoExtractImageActivity : BaseVideoActivity() {
    private val playerPlugin = VideoPlayerPlugin()
    private lateinit var videoPath: String
    private lateinit var viewModel: BaseVideoEditModel
    private var videoInfo: VideoInfo? = null
    /**
     * Stays -1 until the seek bar first reports a range, and the screenshot button ignores taps
     * while it does.
     */
    private var movieCropStartTime: Long = -1
    private var movieCropRightTime: Long = -1
    private lateinit var exportAdapter: ExportProductionAdapter

    override fun initPlugins(): MutableList<BasePlugin> {
        return arrayListOf(playerPlugin)
    }

    override fun doOnCreate(savedInstanceState: Bundle?) {
        super.doOnCreate(savedInstanceState)
        videoPath = intent.getStringExtra("video_path")
        setContentView(R.layout.activity_video_extract_image)
        viewModel = ViewModelProviders.of(this).get(BaseVideoEditModel::class.java)
    }

    override fun initView() {
        super.initView()
        initActionBar(R.string.video_extract_image)
        playerPlugin.initPlayer(simpleExoPlayerView, exoPlayerControls, videoPath)
        rangeSeekBar.setOnRangeChangedListener(object : OnRangeChangedListener {
            // Recorded when a touch begins so onRangeChanged knows which thumb is moving and
            // previews that one.
            private var isLeftMove: Boolean = false
            private var lastTime: Long = 0

            override fun onStartTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {
                isLeftMove = isLeft
            }

            override fun onRangeChanged(view: RangeSeekBar, leftValue: Float, rightValue: Float, isFromUser: Boolean) {
                val player = playerPlugin.player ?: return
                // Seek bar values are used directly as player positions, so a left value of 2500.5
                // becomes 2500.
                movieCropStartTime = leftValue.toLong()
                movieCropRightTime = rightValue.toLong()
                // Follow whichever thumb is being dragged
                val needSeekTo = if (isLeftMove) movieCropStartTime else movieCropRightTime
                Log.d(tag, "===currentPosition=${player.currentPosition}")
                // Both times are still stored when the player is not ready, but the preview only
                // moves once playback is ready.
                if (player.playbackState == Player.STATE_READY) {
                    Log.d(tag, "===seek=$needSeekTo")
                    // Pausing before the seek keeps the preview on the still frame at the thumb
                    // position.
                    player.playWhenReady = false
                    player.seekTo(needSeekTo)

                    lastTime = System.currentTimeMillis()
                }
            }

            override fun onStopTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {
                // After either thumb is released, the preview returns to the start time and stays
                // paused, matching the frame a screenshot would capture.
                playerPlugin.player?.seekTo(movieCropStartTime)
                playerPlugin.player?.playWhenReady = false
            }
        })
        exportAdapter = ExportProductionAdapter(true)
        exportRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        exportRecyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL).apply {
            getDrawable(R.drawable.divider_home_transparency)?.let {
                setDrawable(it)
            }
        })
        exportRecyclerView.adapter = exportAdapter

        screenshotBtn.setOnClickListener {
            val videoInfo = videoInfo ?: return@setOnClickListener
            // Frames are always taken at the start time, never the right thumb.
            if (movieCropStartTime == -1L) return@setOnClickListener
            val image = VideoHelper.getFrame(videoInfo.videoPath, movieCropStartTime)
            AlbumUtils.scanFile(baseContext, image)
            // The returned image is added as a production entry, and its videoPath is what export
            // later sends.
            exportAdapter.getProductions().add(VideoInfo.crreateImage(image))
            exportAdapter.notifyDataSetChanged()
            // Scrolls so the newest capture is visible at the end of the horizontal list.
            exportRecyclerView.scrollToPosition(exportAdapter.getProductions().size - 1)
        }
    }

    override fun initLoad() {
        super.initLoad()
        viewModel.getVideoInfo(videoPath)
    }

    override fun initObserver() {
        viewModel.videoInfo.observe(this, Observer {
            videoInfo = it
            // The range spans 0 to the duration, and both thumbs start at the ends, so the whole
            // video is selected at first.
            rangeSeekBar.setRange(0f, it.duration.toFloat(), 1000f)
            rangeSeekBar.setProgress(0f, it.duration.toFloat())

            it.bitmap.forEach {
                val image = ImageView(this).apply {
                    setImageBitmap(it)
                    scaleType = ImageView.ScaleType.FIT_XY
                }
                // Zero width with weight 1 makes the thumbnails share the strip equally, for
                // example 10 bitmaps get a tenth of the width each.
                val layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                imageWrapper.addView(image, layoutParams)
            }

            // Once info arrives, the player is reset to the start and the loading indicator is
            // hidden.
            playerPlugin.player?.seekTo(0)
            progressBar.visibility = View.GONE
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.video_image_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            if (item.itemId == R.id.video_export) {
                // Passes the paths of all captured images in the order they were taken.
                ImageSpliceActivity.startActivity(this, exportAdapter.getProductions().map { it.videoPath })
            }
            return super.onOptionsItemSelected(item)
        }
        // A null item returns true without calling the superclass.
        return true
    }
}
