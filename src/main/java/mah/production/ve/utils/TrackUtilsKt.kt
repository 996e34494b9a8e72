@file:JvmName("TrackUtilsKt")

package mah.production.ve.utils

import android.content.Context

/**
 * Lets any Context log an event through TrackUtils, passing itself as context.
 */
fun Context.trackEvent(viewName: String, value: String) {
	TrackUtils.trackEvent(this, viewName, value)
}
