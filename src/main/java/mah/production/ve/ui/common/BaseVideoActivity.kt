/*
 * Shared base for video-editing screens. It adds an export entry to the options menu and sends its
 * selection to exportVideo. When exportSuccess gets a finished Production, it dismisses the export
 * dialog and opens ExportSuccessActivity for a result. If that result is RESULT_OK, this screen
 * closes; any other result calls deleteProduction.
 */
package mah.production.ve.ui.common

import android.app.Activity
import android.content.Intent
import android.view.Menu
import android.view.MenuItem

import io.reactivex.disposables.Disposable

import mah.production.ve.R
import mah.production.ve.framework.BaseActivity
import mah.production.ve.repository.db.Production
import mah.production.ve.ui.edit.ExportSuccessActivity

abstract class BaseVideoActivity: BaseActivity() {

    var exportVideoDialog: ExportVideoDialog? = null
    var exportDisposable: Disposable? = null

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.video_editing_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        item?.let {
            if (item.itemId == R.id.video_export) {
                exportVideo()
            }
        } ?: return true
        return super.onOptionsItemSelected(item)
    }

    /**
     * Empty here, so the export menu item does nothing unless a subclass overrides this.
     */
    protected open fun exportVideo(){

    }

    /**
     * Runs for any result except RESULT_OK from the success screen, including RESULT_CANCELED when
     * it is closed without setting a result; empty unless overridden.
     */
    open fun deleteProduction(){

    }

    fun exportSuccess(pro: Production) {
        exportVideoDialog?.dismiss()
        ExportSuccessActivity.startActivity(
            this,
            pro,
            REQUEST_ERROR_SUCCESS
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ERROR_SUCCESS){
            if(resultCode == Activity.RESULT_OK){
                finish()
            } else {
                deleteProduction()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // An export still running is dropped, so its callbacks never reach a destroyed screen.
        exportDisposable?.dispose()
    }

    companion object {
        /**
         * Request code that links the ExportSuccessActivity result back to onActivityResult.
         */
        const val REQUEST_ERROR_SUCCESS = 100
    }
}
