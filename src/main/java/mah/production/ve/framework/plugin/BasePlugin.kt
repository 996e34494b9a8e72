package mah.production.ve.framework.plugin

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * A part of a screen that follows the screen's lifecycle. BaseActivity sets context and registers
 * the plugin before doOnCreate runs.
 */
open class BasePlugin : LifecycleEventObserver {

    lateinit var context: Context

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> onResume(source)
            Lifecycle.Event.ON_PAUSE -> onPause(source)
            Lifecycle.Event.ON_DESTROY -> onDestroy(source)
            else -> {
            }
        }
    }

    open fun onResume(owner: LifecycleOwner) {}

    open fun onPause(owner: LifecycleOwner) {}

    open fun onDestroy(owner: LifecycleOwner) {}
}
