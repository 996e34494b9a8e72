/*
 * MainActivity is the home screen of a video editor: it builds a horizontal list of exported
 * productions, wires each tool button to an editing screen and records a tracking event per tap.
 * The view model is created in doOnCreate, initView creates the adapter, and initObserver reads
 * both. The two lateinit fields must therefore be set before initObserver runs, or Kotlin throws
 * UninitializedPropertyAccessException. Each onResume reloads the production list from the view
 * model, and the videoInfos observer pushes it into the adapter and shows or hides the
 * last-generated card.
 */
package mah.production.ve.ui.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.View.OnClickListener
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.synotor.jumpWeb.DataAdapt

import mah.production.ve.R
import mah.production.ve.core.FFmpegCommand
import mah.production.ve.core.VideoInfo
import mah.production.ve.di.Injection
import mah.production.ve.framework.BaseActivity
import mah.production.ve.framework.secure.ValidateSign
import mah.production.ve.ui.common.ExportProDiskCache
import mah.production.ve.ui.edit.FFmpegCommandActivity
import mah.production.ve.ui.edit.GetVoiceActivity
import mah.production.ve.ui.edit.VideoBackRunActivity
import mah.production.ve.ui.edit.VideoCommonEditActivity
import mah.production.ve.ui.edit.VideoCropActivity
import mah.production.ve.ui.edit.VideoDpiActivity
import mah.production.ve.ui.edit.VideoEditActivity
import mah.production.ve.ui.edit.VideoExtractImageActivity
import mah.production.ve.ui.edit.VideoRotateActivity
import mah.production.ve.ui.edit.VideoSpeedActivity
import mah.production.ve.ui.edit.image.ImageSpliceActivity
import mah.production.ve.ui.setting.AppreciationActivity
import mah.production.ve.ui.setting.SettingsActivity
import mah.production.ve.utils.TrackUtils.trackEvent

class MainActivity :
    BaseActivity() {
    /**
     * Obtained from Injection with this activity as argument and used only to build the view
     * model.
     */
    private lateinit var viewModelFactory: ViewModelFactory
    private lateinit var viewModel: MainViewModel
    /**
     * Category passed to trackEvent for every button on this screen, so each tap is recorded as
     * this name plus a per-tool label such as "crop".
     */
    private val viewName = "main_activity"

    override fun doOnCreate(savedInstanceState: Bundle?) {
        // Runs before super.doOnCreate and before the layout is inflated, so it happens ahead of
        // any view or view model setup.
        ValidateSign.checkPackageName()
        super.doOnCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        DataAdapt(this)
        viewModelFactory = Injection.provideViewModelFactory(this)
        // ViewModelProviders hands back the same MainViewModel for this activity's store on later
        // calls, including after a configuration change, so its LiveData survives recreation.
        viewModel = ViewModelProviders.of(this, viewModelFactory)
                .get(MainViewModel::class.java)
        // Sent each time doOnCreate runs, not once per install.
        trackEvent(this, "channel", "XiaoMi")
    }

    /**
     * Assigned in initView and read by the videoInfos observer in initObserver.
     */
    private lateinit var exportAdapter: ExportProductionAdapter
    override fun initView() {
        val toolBar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolBar)
        // The home toolbar shows neither the default title nor an up arrow.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        exportAdapter = ExportProductionAdapter()
        findViewById<RecyclerView>(R.id.exportRecyclerView).apply {
            // Horizontal and not reversed, so the first production sits at the left edge.
            layoutManager = LinearLayoutManager(this@MainActivity, RecyclerView.HORIZONTAL, false)
            val dividerItemDecoration = DividerItemDecoration(
                this@MainActivity,
                DividerItemDecoration.HORIZONTAL
            ).apply {
                // The custom divider is applied only when the resource resolves to a non-null
                // drawable; otherwise the decoration keeps its default divider.
                getDrawable(R.drawable.divider_home_pro)?.let {
                    setDrawable(it)
                }
            }
            addItemDecoration(dividerItemDecoration)
            adapter = exportAdapter
        }
        // Listeners are attached after the list is set up, and every view id looked up must exist
        // in activity_home or findViewById returns null and the call fails.
        setOnClick()
    }

    /**
     * Binds each home-screen control to its target screen and its tracking label. Most tools open
     * through RouteActivity with a target class; settings, ffmpeg and appreciation call
     * startActivity directly and bypass RouteActivity.
     */
    private fun setOnClick() {
        findViewById<ImageView>(R.id.settings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        //视频编辑
        findViewById<CardView>(R.id.filmEditingWrapper).setOnClickListener {
            RouteActivity.startActivity(this, clazz = VideoEditActivity::class.java)
            trackEvent(this, viewName, "edit")
        }

        //视频裁剪
        findViewById<CardView>(R.id.filmCropWrapper).setOnClickListener {
            RouteActivity.startActivity(this, clazz = VideoCropActivity::class.java)
            trackEvent(this, viewName, "crop")
        }

        //视频拼接
        findViewById<CardView>(R.id.filmSpliceWrapper).setOnClickListener {
            // Splice passes only ACTION_VIDEOS and no target class, unlike the other routes.
            RouteActivity.startActivity(this, RouteActivity.ACTION_VIDEOS)
            trackEvent(this, viewName, "splice")
        }

        //视频转换成GIF图片
        findViewById<CardView>(R.id.filmToGifWrapper).setOnClickListener {
            // The GIF tool reuses VideoEditActivity and is told apart from plain editing only by
            // this boolean, so the key string must match exactly what the receiving screen reads.
            val bundle = Bundle()
            bundle.putBoolean("video_to_gift", true)
            RouteActivity.startActivity(this, clazz = VideoEditActivity::class.java, bundle = bundle)
            trackEvent(this, viewName, "gif")
        }

        // Tapping the ad card records an event and opens nothing.
        findViewById<CardView>(R.id.adWrapper).setOnClickListener {
            trackEvent(this, viewName, "ad")
        }

        findViewById<ImageView>(R.id.clearExport).setOnClickListener {
            // The disk cache is cleared first, then the view model is asked to drop all
            // productions. The card is hidden only when delectAllCache emits, not directly here.
            ExportProDiskCache.delete()
            viewModel.deleteAllProduction()
        }

        // One listener shared by the icon and its label, so tapping either starts the same route
        // and records a single "voice" event.
        val getVoiceListener = OnClickListener {
            RouteActivity.startActivity(this, clazz = GetVoiceActivity::class.java)
            trackEvent(this, viewName, "voice")
        }
        findViewById<ImageView>(R.id.getVoiceImage).setOnClickListener(getVoiceListener)
        findViewById<TextView>(R.id.getVoiceTv).setOnClickListener(getVoiceListener)

        val videoRotateListener = OnClickListener {
            RouteActivity.startActivity(this, clazz = VideoRotateActivity::class.java)
            trackEvent(this, viewName, "rotate")
        }
        findViewById<ImageView>(R.id.videoRotateImage).setOnClickListener(videoRotateListener)
        findViewById<TextView>(R.id.videoRotateTv).setOnClickListener(videoRotateListener)

        val videoBackRunListener = OnClickListener {
            RouteActivity.startActivity(this, clazz = VideoBackRunActivity::class.java)
            trackEvent(this, viewName, "back_run")
        }
        findViewById<ImageView>(R.id.backRunImage).setOnClickListener(videoBackRunListener)
        findViewById<TextView>(R.id.backRunTv).setOnClickListener(videoBackRunListener)

        val videoSpeedListener = OnClickListener {
            RouteActivity.startActivity(this, clazz = VideoSpeedActivity::class.java)
            trackEvent(this, viewName, "speed")
        }
        findViewById<ImageView>(R.id.videoSpeedImage).setOnClickListener(videoSpeedListener)
        findViewById<TextView>(R.id.videoSpeedTv).setOnClickListener(videoSpeedListener)

        val videoDpiListener = OnClickListener {
            RouteActivity.startActivity(this, clazz = VideoDpiActivity::class.java)
            trackEvent(this, viewName, "dpi")
        }
        findViewById<ImageView>(R.id.videoDpiImage).setOnClickListener(videoDpiListener)
        findViewById<TextView>(R.id.videoDpiTv).setOnClickListener(videoDpiListener)

        val ffmpegListener = OnClickListener {
            // Opens the command screen directly with no bundle.
            startActivity(Intent(this, FFmpegCommandActivity::class.java))
            trackEvent(this, viewName, "ffmpeg")
        }
        findViewById<ImageView>(R.id.ffmpegImage).setOnClickListener(ffmpegListener)
        findViewById<TextView>(R.id.ffmpegTv).setOnClickListener(ffmpegListener)

        //去除视频声音
        val extractListener = OnClickListener {
            val bundle = Bundle()
            // VideoCommonEditActivity is driven by its bundle: a title resource and a prepared
            // FFmpeg argument list, here FFmpegCommand.deleteVoice, under the keys "title_res" and
            // "ffmpeg_command".
            bundle.putInt("title_res", R.string.video_delete_voice)
            bundle.putStringArrayList("ffmpeg_command", FFmpegCommand.deleteVoice)
            RouteActivity.startActivity(this, clazz = VideoCommonEditActivity::class.java, bundle = bundle)
            trackEvent(this, viewName, "delete_voice")
        }
        findViewById<ImageView>(R.id.videoDeleteVoiceImage).setOnClickListener(extractListener)
        findViewById<TextView>(R.id.videoDeleteVoiceTv).setOnClickListener(extractListener)

        //截图
        val screenshotListener = OnClickListener {
            RouteActivity.startActivity(this, clazz = VideoExtractImageActivity::class.java)
            trackEvent(this, viewName, "screenshot")
        }
        findViewById<ImageView>(R.id.screenshotIv).setOnClickListener(screenshotListener)
        findViewById<TextView>(R.id.screenshotTv).setOnClickListener(screenshotListener)

        val appreciationListener = OnClickListener {
            startActivity(Intent(this, AppreciationActivity::class.java))
            trackEvent(this, viewName, "appreciation")
        }
        findViewById<ImageView>(R.id.appreciationIv).setOnClickListener(appreciationListener)
        findViewById<TextView>(R.id.appreciationTv).setOnClickListener(appreciationListener)

        val puzzleListener = OnClickListener {
            // Puzzle passes ACTION_IMAGES together with an explicit target class.
            RouteActivity.startActivity(
                this, RouteActivity.ACTION_IMAGES, ImageSpliceActivity::class.java
            )
            trackEvent(this, viewName, "puzzle")
        }

        findViewById<ImageView>(R.id.puzzleIv).setOnClickListener(puzzleListener)
        findViewById<TextView>(R.id.puzzleTv).setOnClickListener(puzzleListener)
    }

    override fun initObserver() {
        // Each emission replaces the adapter's whole list.
        viewModel.videoInfos.observe(this, Observer<List<VideoInfo>> {
            // toMutableList always makes a new list, so the adapter never holds the list object
            // the LiveData emitted.
            exportAdapter.setProductions(it.toMutableList())
            // An empty list hides the card with GONE, so it takes no space; for example 0
            // productions gives GONE and 3 gives VISIBLE.
            findViewById<CardView>(R.id.lastGenVideoWrapper).visibility = if (it.isEmpty()) View.GONE else View.VISIBLE
        })
        // Any emission, true or false, hides the card, because the Boolean value is never read.
        viewModel.delectAllCache.observe(this, Observer<Boolean> {
            findViewById<CardView>(R.id.lastGenVideoWrapper).visibility = View.GONE
        })
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume lets productions exported on another screen appear when the
        // user returns here; the result reaches the adapter through the videoInfos observer.
        viewModel.getAllProduction()
        // Called on each resume, after the reload request, with this activity as the context.
        viewModel.deleteCacheFile(this)
    }
}
