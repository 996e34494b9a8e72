/*
 * Full-screen viewer for one local image file. startActivity passes the path as an extra, and
 * doOnCreate turns it into a file Uri and shows it in a BigImageView.
 */
package mah.production.ve.ui.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.github.piasy.biv.BigImageViewer
import com.github.piasy.biv.loader.glide.GlideImageLoader
import com.github.piasy.biv.view.BigImageView

import java.io.File

import mah.production.ve.R
import mah.production.ve.framework.BaseActivity

class BigImageViewActivity: BaseActivity() {

    override fun doOnCreate(savedInstanceState: Bundle?) {
        super.doOnCreate(savedInstanceState)
        // The Glide loader is set up before setContentView inflates the layout that holds the
        // BigImageView.
        BigImageViewer.initialize(GlideImageLoader.with(this))
        setContentView(R.layout.activity_big_image_view)
        initActionBar(R.string.empty)

        // Without the extra, getStringExtra returns null and the File constructor throws, so this
        // screen has to be opened through startActivity below.
        val uri = Uri.fromFile(File(intent.getStringExtra(KEY_IMAGE_PATH)))
        val imageView = findViewById<BigImageView>(R.id.mBigImage)
        imageView.showImage(uri)
    }

    companion object {
        private const val KEY_IMAGE_PATH = "image_path"

        fun startActivity(context: Context, imagePath: String){
            context.startActivity(
                Intent(context, BigImageViewActivity::class.java)
                    .putExtra(KEY_IMAGE_PATH, imagePath)
            )
        }
    }
}
