/*
 * Stacks several images vertically with an adjustable spacing and exports them as one spliced
 * image. Image views go into imageWrapper in reverse order, each with a top margin of offset times
 * its path index, so later paths sit lower and earlier ones draw over them. The buttons change the
 * shared offset by a fixed step, reset it to a quarter of the displayed height, or set it to the
 * full height so the images tile, and each handler rewrites every margin. On export the spacing is
 * converted from displayed pixels to bitmap pixels, and the path the view model returns is saved
 * and opened.
 */
package mah.production.ve.ui.edit.image

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.widget.FrameLayout.LayoutParams
import android.widget.ImageView
import androidx.core.graphics.drawable.toBitmap
import androidx.core.view.children
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import kotlinx.android.synthetic.main.activity_image_splice.*
import mah.production.ve.R
import mah.production.ve.framework.BaseActivity
import mah.production.ve.framework.utils.AlbumUtils
import mah.production.ve.repository.db.ProDatabase
import mah.production.ve.repository.db.Production
import mah.production.ve.ui.common.BaseVideoActivity
import mah.production.ve.ui.common.BaseVideoEditModel
import mah.production.ve.ui.common.BigImageViewActivity

class ImageSpliceActivity : BaseVideoActivity() {

    companion object {
        private const val KEY_IMAGE_PATH = "image_path"

        /**
         * The list is copied into an ArrayList because the intent extra takes only that type; it
         * should hold at least one path, since initView and exportVideo both load the first one.
         */
        fun startActivity(context: Context, imagePaths: List<String>) {
            context.startActivity(Intent(context, ImageSpliceActivity::class.java)
                    .putStringArrayListExtra(KEY_IMAGE_PATH, ArrayList(imagePaths)))
        }
    }

    /**
     * Pixels added to or taken from the spacing on each press of add or less.
     */
    private val offsetPx = 10

    /**
     * Spacing used by overlay, set first from the first bitmap's height and then from the
     * displayed height.
     */
    private var offsetDefault = 100.0
    /**
     * Current spacing between neighbouring images in displayed pixels; each child's margin stays a
     * whole multiple of it, and exportVideo scales it to bitmap pixels.
     */
    private var offset = 0
    private var imageWidth = 0
    private var imageHeight = 0

    private lateinit var imagePaths: ArrayList<String>
    private lateinit var viewModel: BaseVideoEditModel
    override fun doOnCreate(savedInstanceState: Bundle?) {
        super.doOnCreate(savedInstanceState)
        setContentView(R.layout.activity_image_splice)
        initActionBar(R.string.splice_image)
        imagePaths = intent.getStringArrayListExtra(KEY_IMAGE_PATH)
        viewModel = ViewModelProviders.of(this)[BaseVideoEditModel::class.java]
    }

    override fun initView() {
        super.initView()
        // The first image is loaded here only to read its full bitmap height, which sets a first
        // spacing before any views exist; the layout listener replaces it once the image shows.
        Glide.with(this).load(imagePaths[0]).into(object : CustomTarget<Drawable>() {
            override fun onLoadCleared(placeholder: Drawable?) {}
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                // A quarter of the first bitmap's height, e.g. 800 px gives 200.
                offsetDefault = resource.toBitmap().height * 0.25
                addImageView(offsetDefault)
            }
        })
        // Child views were added in reverse order, so child i sits (size - i - 1) steps down
        less.setOnClickListener {
            imageWrapper.children.toList().withIndex().reversed().forEach { (index, view) ->
                val params: LayoutParams = view.layoutParams as LayoutParams
                // With three images, child 0 moves up 20 px, child 1 up 10 px and child 2 stays
                // put, so every margin remains a multiple of the reduced offset.
                params.setMargins(0, params.topMargin - offsetPx * (imagePaths.size - index - 1), 0, 0)
                view.layoutParams = params
            }
            offset -= offsetPx
        }
        add.setOnClickListener {
            imageWrapper.children.toList().withIndex().reversed().forEach { (index, view) ->
                val params: LayoutParams = view.layoutParams as LayoutParams
                params.setMargins(0, params.topMargin + offsetPx * (imagePaths.size - index - 1), 0, 0)
                view.layoutParams = params
            }
            offset += offsetPx
        }
        overlay.setOnClickListener {
            // Rebuilds all margins from the default spacing rather than adjusting the current
            // ones, which undoes any add or less presses.
            offset = offsetDefault.toInt()
            imageWrapper.children.toList().withIndex().reversed().forEach { (index, view) ->
                val params: LayoutParams = view.layoutParams as LayoutParams
                params.setMargins(0, offset * (imagePaths.size - index - 1), 0, 0)
                view.layoutParams = params
            }
        }
        tile.setOnClickListener {
            // With the spacing equal to the displayed height, each image starts where the one
            // above ends, so they no longer overlap.
            offset = imageHeight
            imageWrapper.children.toList().withIndex().reversed().forEach { (index, view) ->
                val params: LayoutParams = view.layoutParams as LayoutParams
                params.setMargins(0, offset * (imagePaths.size - index - 1), 0, 0)
                view.layoutParams = params
            }
        }
    }

    // Records the size of the first image once it has been laid out, then detaches itself
    private val listener: OnGlobalLayoutListener = object : OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (imageWrapper.childCount > 0) {
                // Child 0 is the view of the last path, because addImageView adds the views from
                // last to first.
                imageWidth = imageWrapper.getChildAt(0).width
                imageHeight = imageWrapper.getChildAt(0).height
                // The size is recorded on every layout pass until a non-zero height appears, and
                // only then is the listener removed. The default spacing becomes a quarter of that
                // displayed height, which may differ from the bitmap's.
                if (imageHeight != 0) {
                    offsetDefault = imageHeight * 0.25
                    // Reapplies every margin with the new default spacing.
                    overlay.callOnClick()
                    removeListener()
                }
            }
        }
    }

    private fun removeListener() {
        if (imageWrapper.childCount > 0) {
            imageWrapper.getChildAt(0).viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }

    private fun addImageView(step: Double) {
        offset = step.toInt()
        // Going from the last path down means the view of path 0 is added last and is drawn on top
        // of the others.
        for (index in imagePaths.indices.reversed()) {
            val path = imagePaths[index]
            val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Path index i gets a top margin of offset times i; with a 200 px spacing, path 2
            // starts 400 px down.
            params.setMargins(0, offset * index, 0, 0)
            val imageView: ImageView = ImageView(this)
            imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            imageWrapper.addView(imageView, params)
            Glide.with(this).load(path).into(imageView)
            if (index == 0) {
                // Only the view of path 0 registers the listener, and the listener removes itself
                // through child 0.
                imageView.viewTreeObserver.addOnGlobalLayoutListener(listener)
            }
        }
    }

    override fun initObserver() {
        super.initObserver()
        // Runs when the view model publishes the spliced file's path: the file is scanned into the
        // album, stored as an image production, shown in the viewer, and this screen then closes.
        viewModel.imagePath.observe(this, Observer<String> {
            AlbumUtils.scanFile(baseContext, it)
            val production = Production(path = it, type = Production.TYPE_IMAGE)
            ProDatabase.insertPro(production)
            BigImageViewActivity.startActivity(this, it)
            finish()
        })
    }

    override fun exportVideo() {
        super.exportVideo()
        Glide.with(this).load(imagePaths[0]).into(object : CustomTarget<Drawable>() {
            override fun onLoadCleared(placeholder: Drawable?) {}
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                // Converts the on-screen spacing to bitmap pixels: an offset of 150 over a
                // displayed height of 600, with a 1200 px bitmap, gives 300.
                val scale = offset / imageHeight.toFloat()
                val realOffset = scale * resource.toBitmap().height
                viewModel.spliceImage(this@ImageSpliceActivity, imagePaths, realOffset.toInt())
            }
        })
    }
}
