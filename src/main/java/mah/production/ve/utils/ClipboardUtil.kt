/*
 * Puts plain text on the system clipboard and shows a confirmation toast.
 */
package mah.production.ve.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import mah.production.ve.R

fun Context.copyTextToClipboard(value: String) {
    // Empty text changes nothing and shows no toast.
    if (value.isEmpty()) return
    val cm = this.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clipData = ClipData.newPlainText("copy", value)
    cm.setPrimaryClip(clipData)
    Toast.makeText(this, R.string.qq_copy_success, Toast.LENGTH_SHORT).show()
}
