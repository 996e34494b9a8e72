package mah.production.ve.framework.utils

import android.content.Context
import android.media.MediaScannerConnection

object AlbumUtils {

    /**
     * Tells the media scanner about a new file so gallery apps can see it.
     */
    fun scanFile(context: Context, path: String) {
        MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
    }
}
