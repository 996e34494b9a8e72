/*
 * Logs a Flurry analytics event named by the view name, with the value stored under the key
 * action.
 */
package mah.production.ve.utils

import android.content.Context
import com.flurry.android.FlurryAgent

object TrackUtils {
	fun trackEvent(context: Context, viewName: String, value: String) {
		val params = HashMap<String, String>()
		params["action"] = value
		FlurryAgent.logEvent(viewName, params)
	}
}

fun Context.trackEvent(viewName: String, value: String) {
	TrackUtils.trackEvent(this, viewName, value)
}
