/*
 * Sets up push messaging, FFmpeg logging and Flurry analytics once at process start, and exposes
 * the instance through App.app.
 */
package mah.production.ve

import android.app.Application
import cn.jpush.android.api.JPushInterface
import com.flurry.android.FlurryAgent
import io.microshow.rxffmpeg.RxFFmpegInvoke

class App : Application() {

    companion object {
        lateinit var app: App
    }

    override fun onCreate() {
        super.onCreate()
        JPushInterface.init(this)
        JPushInterface.setDebugMode(true)
        // App.app is lateinit, so reading it before onCreate has run throws.
        app = this
        RxFFmpegInvoke.getInstance().setDebug(false)
        // A failed version lookup is reported to Flurry as an error and does not stop start-up.
        try {
            FlurryAgent.addOrigin("XiaoMi",
                    packageManager.getPackageInfo(packageName, 0).versionName)
        } catch (e: Exception) {
            FlurryAgent.onError("FlurryAgent-addOrigin", e.message ?: "", e)
        }

        FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(this, "YOUR_FLURRY_API_KEY")
    }
}
