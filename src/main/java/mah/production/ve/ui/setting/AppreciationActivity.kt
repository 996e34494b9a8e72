package mah.production.ve.ui.setting

import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.ContextCompat
import kotlinx.android.synthetic.main.activity_appreciation.*
import mah.production.ve.R
import mah.production.ve.framework.BaseActivity

class AppreciationActivity : BaseActivity() {
    override fun doOnCreate(savedInstanceState: Bundle?) {
        super.doOnCreate(savedInstanceState)
        setContentView(R.layout.activity_appreciation)
        initActionBar(R.string.appreciation)
    }

    override fun initView() {
        super.initView()
        save.setOnClickListener {
            // The toast tells whether the media store took the image.
            val uri = saveImage(R.drawable.wx_appreciation, "jj_wx_zanshang.png")
            Toast.makeText(
                this@AppreciationActivity,
                if (uri != null) R.string.save_qr_code_success else R.string.save_qr_code_failure,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun saveImage(id: Int, name: String): Uri? {
        // Throws ClassCastException unless the resource decodes to a BitmapDrawable, so vector or
        // shape drawables cannot be passed here.
        val bitmapDrawable = ContextCompat.getDrawable(applicationContext, id) as BitmapDrawable
        val bitmap = bitmapDrawable.bitmap
        // Copies the bitmap into the shared image store; name becomes the title and the last
        // argument the description. It gives null when the store refuses the image.
        val source = MediaStore.Images.Media.insertImage(contentResolver, bitmap, name, "简剪微信赞赏码")
            ?: return null
        return Uri.parse(source)
    }
}
