/*
 * Shows the result of a finished export and lets the user share, rate or delete it. It reads the
 * Production from the launching intent and shows a GIF in the gif view or a video in the player
 * plugin. It builds one info text from the path, the file size, and then the resolution (plus
 * duration for video) as each arrives. The launcher gets RESULT_OK by default, or RESULT_CANCELED
 * after the user deletes the file.
 */
package mah.production.ve.ui.edit

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import java.io.File

import kotlinx.android.synthetic.main.activity_export_success.*

import mah.production.ve.R
import mah.production.ve.core.VideoInfo
import mah.production.ve.framework.BaseActivity
import mah.production.ve.framework.plugin.BasePlugin
import mah.production.ve.framework.utils.humanReadableByteCount
import mah.production.ve.framework.utils.msToHourMinSec
import mah.production.ve.plugin.VideoPlayerPlugin
import mah.production.ve.repository.db.Production
import mah.production.ve.ui.common.BaseVideoEditModel
import mah.production.ve.utils.trackEvent

class ExportSuccessActivity : BaseActivity() {
    private lateinit var viewModel: BaseVideoEditModel
    private val viewName = "export_success_activity"
    private val playerPlugin = VideoPlayerPlugin()
    /**
     * Set from the intent in doOnCreate; initView, initLoad and every click handler read it, so
     * none of them may run before doOnCreate.
     */
    private lateinit var production: Production

    override fun initPlugins(): List<BasePlugin> {
        return arrayListOf(playerPlugin)
    }

    override fun doOnCreate(savedInstanceState: Bundle?) {
        super.doOnCreate(savedInstanceState)
        setContentView(R.layout.activity_export_success)
        initActionBar(R.string.title_export_success)
        // The !! throws if the extra is absent, so launch this screen through the companion
        // startActivity, which always puts it.
        production = intent.getParcelableExtra(KEY_PRODUCTION)!!
        viewModel = ViewModelProviders.of(this)[BaseVideoEditModel::class.java]
        // OK is the default result; only the delete handler switches it to CANCELED.
        setResult(Activity.RESULT_OK)
    }

    override fun initView() {
        super.initView()
        // This sets the first line of the info text; initLoad and the observer append further
        // lines in whatever order their data arrives.
        filePath.text = getString(R.string.export_file_path, production.path)
        // A GIF export is shown in the gif view instead of the player
        if (production.type == Production.TYPE_GIF) {
            simpleExoPlayerView.visibility = View.GONE
            exoPlayerControls.visibility = View.GONE
            gif.visibility = View.VISIBLE
            Glide.with(this).load(File(production.path)).into(gif)
        } else {
            playerPlugin.initPlayer(simpleExoPlayerView, exoPlayerControls, production.path)
            playerPlugin.player?.playWhenReady = true
            gif.visibility = View.GONE
        }
        val shareListener = View.OnClickListener {
            val intent = Intent(Intent.ACTION_SEND)
            // FileProvider.getUriForFile throws unless the authority matches a provider declared
            // for this package and the file lies within that provider's configured paths.
            intent.putExtra(
                Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(this, "$packageName.fileprovider", File(production.path))
            )
            intent.type = if (production.type == Production.TYPE_GIF) "image/*" else "video/*"
            startActivity(Intent.createChooser(intent, ""))
            trackEvent(viewName, "share")
        }
        shareImage.setOnClickListener(shareListener)
        shareTv.setOnClickListener(shareListener)

        val reviewListener = View.OnClickListener {
            val uri = Uri.parse("market://details?id=$packageName")
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            try {
                startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
            trackEvent(viewName, "review")
        }
        reviewImage.setOnClickListener(reviewListener)
        reviewTv.setOnClickListener(reviewListener)

        val deleteListener = View.OnClickListener {
            setResult(Activity.RESULT_CANCELED)
            // The boolean from delete() is ignored, so the result stays CANCELED even if the file
            // could not be removed.
            File(production.path).delete()
            finish()
            trackEvent(viewName, "delete")
        }
        deleteImage.setOnClickListener(deleteListener)
        deleteTv.setOnClickListener(deleteListener)
    }

    override fun initObserver() {
        super.initObserver()
        // Fires once the model publishes info, which initLoad requests only for non-GIF exports;
        // it appends duration and width x height.
        viewModel.videoInfo.observe(this, Observer<VideoInfo> {
            filePath.append("\n")
            filePath.append(getString(R.string.duration, it.duration.msToHourMinSec()))
            filePath.append("\n")
            filePath.append(getString(R.string.dpi, "${it.width}x${it.height}"))
        })
    }

    override fun initLoad() {
        super.initLoad()
        val file = File(production.path)
        filePath.append("\n")
        // File.length() returns 0 for a missing file, so the size line still appears.
        filePath.append(getString(R.string.file_size, humanReadableByteCount(file.length())))
        if (production.type != Production.TYPE_GIF) {
            viewModel.getVideoInfo(production.path, 0)
        } else {
            // GIF info bypasses the view model: Glide decodes the file a second time only to read
            // its pixel size from the resulting bitmap, and onLoadCleared needs no cleanup because
            // nothing is retained.
            Glide.with(this).load(production.path).into(object : CustomTarget<Drawable>() {
                override fun onLoadCleared(placeholder: Drawable?) {
                }

                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    val bm = resource.toBitmap()
                    filePath.append("\n")
                    filePath.append(getString(R.string.dpi, "${bm.width}x${bm.height}"))
                }
            })
        }
    }


    companion object {
        private const val KEY_PRODUCTION = "production"
        /**
         * The caller's onActivityResult for requestCode receives OK, or CANCELED after a delete.
         */
        fun startActivity(context: Activity, pro: Production, requestCode: Int) {
            context.startActivityForResult(Intent(context, ExportSuccessActivity::class.java).apply {
                putExtra(KEY_PRODUCTION, pro)
            }, requestCode)
        }
    }

}
