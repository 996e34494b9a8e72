/*
 * Routes a request through storage permissions and a Matisse picker, then forwards the chosen
 * paths to the next screen and finishes itself. The action and an optional target class arrive as
 * intent extras from startActivity. onCreate reads the action, and onActivityResult checks it
 * again so each request code only proceeds for the action that launched it. Denied permissions, a
 * cancelled picker or an unknown request code all end the activity without forwarding anything.
 */
package mah.production.ve.ui.home

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import mah.production.ve.R
import mah.production.ve.framework.BaseActivity
import mah.production.ve.ui.edit.VideoSpliceActivity
import mah.production.ve.ui.edit.image.ImageSpliceActivity
import mah.production.ve.utils.GlideEngine

class RouteActivity : BaseActivity() {

    /**
     * Screen opened after a single-video pick; it is read only for ACTION_VIDEO_EDIT, where it
     * must be non-null.
     */
    private var targetClass: Class<*>? = null

    companion object {
        private const val PERMISSIONS_REQUEST_WRITE_READ_STORAGE = 10
        private const val REQUEST_CODE_SELECT_VIDEO = 1
        private const val REQUEST_CODE_SELECT_MULTIPLE_VIDEO = 2
        private const val REQUEST_CODE_SELECT_MULTIPLE_IMAGE = 3
        /**
         * Extra keys shared by startActivity and onCreate, while the request codes above tie each
         * picker to its branch in onActivityResult.
         */
        private const val KEY_ACTION = "route_type_key"
        private const val KEY_TARGET_CLASS = "target_class"

        /**
         * Passed under KEY_ACTION. The default type is ACTION_VIDEO_EDIT.
         */
        const val ACTION_VIDEO_EDIT = 0
        const val ACTION_VIDEOS = 1
        const val ACTION_IMAGES = 2
        /**
         * A Class is Serializable, so it can travel as an extra. Any bundle entries join the same
         * intent and are later forwarded with it to targetClass in the video-edit path.
         */
        fun startActivity(context: Context, type: Int = ACTION_VIDEO_EDIT, clazz: Class<*>? = null, bundle: Bundle? = null) {
            val intent = Intent(context, RouteActivity::class.java).putExtra(
                KEY_ACTION,
                type
            ).putExtra(KEY_TARGET_CLASS, clazz)
            if (bundle != null) {
                intent.putExtras(bundle)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Stays -1 when no action extra is given, and handleAction throws for that value.
     */
    private var action = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        action = intent.getIntExtra(KEY_ACTION, -1)
        targetClass = intent.getSerializableExtra(KEY_TARGET_CLASS) as? Class<*>
        // The picker opens at once only if both storage permissions are already held; otherwise it
        // waits for onRequestPermissionsResult.
        if (isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            && isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)
        ) {
            handleAction()
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ),
                PERMISSIONS_REQUEST_WRITE_READ_STORAGE
            )
        }
    }

    private fun handleAction() {
        // The three pickers differ only in media type, selection limit (1, 10 or 100) and request
        // code.
        when (action) {
            ACTION_VIDEO_EDIT -> {
                Matisse.from(this)
                    .choose(MimeType.ofVideo())
                    .countable(true)
                    .maxSelectable(1)
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                    .imageEngine(GlideEngine())
                    .theme(R.style.Matisse_Dracula)
                    .showSingleMediaType(true)
                    .forResult(REQUEST_CODE_SELECT_VIDEO)
            }
            ACTION_VIDEOS -> {
                Matisse.from(this)
                    .choose(MimeType.ofVideo())
                    .countable(true)
                    .maxSelectable(10)
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                    .imageEngine(GlideEngine())
                    .theme(R.style.Matisse_Dracula)
                    .showSingleMediaType(true)
                    .forResult(REQUEST_CODE_SELECT_MULTIPLE_VIDEO)
            }
            ACTION_IMAGES -> {
                Matisse.from(this)
                    .choose(MimeType.ofImage())
                    .countable(true)
                    .maxSelectable(100)
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                    .imageEngine(GlideEngine())
                    .theme(R.style.Matisse_Dracula)
                    .showSingleMediaType(true)
                    .forResult(REQUEST_CODE_SELECT_MULTIPLE_IMAGE)
            }
            else -> {
                throw RuntimeException("not support action")
            }
        }
    }

    /**
     * permission result
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSIONS_REQUEST_WRITE_READ_STORAGE) {
            // Finishes if either permission was denied; an empty result array contains no denial
            // and so goes on to the picker.
            if (grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
                finish()
            } else {
                handleAction()
            }
        } else {
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker comes back with a non-OK result, so the activity just closes.
        if (resultCode != Activity.RESULT_OK) {
            finish()
        } else {
            when (requestCode) {
                REQUEST_CODE_SELECT_VIDEO -> {
                    // Only one video can be selected for this request code, so index 0 holds the
                    // whole result.
                    val path = Matisse.obtainPathResult(data)[0]
                    if (path.isNotEmpty()) {
                        when (action) {
                            ACTION_VIDEO_EDIT -> {
                                // Reuses the incoming intent, so its extras, including any bundle
                                // passed to startActivity, reach targetClass along with
                                // video_path.
                                startActivity(intent.setClass(this, targetClass!!).putExtra("video_path", path))
                            }
                            else -> {
                                throw RuntimeException("not support action")
                            }
                        }
                    }
                }
                REQUEST_CODE_SELECT_MULTIPLE_VIDEO -> {
                    when (action) {
                        ACTION_VIDEOS -> {
                            val obtainPathResult = Matisse.obtainPathResult(data)
                            if (obtainPathResult.isNotEmpty()) {
                                // Copies the returned paths into an ArrayList for the splice
                                // screen, and an empty selection opens nothing.
                                VideoSpliceActivity.startActivity(
                                    this,
                                    ArrayList(obtainPathResult)
                                )
                            }
                        }
                        else -> {
                            throw RuntimeException("not support action")
                        }
                    }
                }
                REQUEST_CODE_SELECT_MULTIPLE_IMAGE -> {
                    when (action) {
                        ACTION_IMAGES -> {
                            val obtainPathResult = Matisse.obtainPathResult(data)
                            if (obtainPathResult.isNotEmpty()) {
                                ImageSpliceActivity.startActivity(this, ArrayList(obtainPathResult))
                            }
                        }
                        else -> {
                            throw RuntimeException("not support action")
                        }
                    }
                }
            }
            // Runs after every OK result, whether or not a screen was started, so the router does
            // not stay under the next screen.
            finish()
        }
    }

}
