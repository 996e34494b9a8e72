package mah.production.ve.framework

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import mah.production.ve.R
import mah.production.ve.framework.plugin.BasePlugin

abstract class BaseActivity : AppCompatActivity() {

    val tag: String = javaClass.simpleName

    /**
     * Plugins get their context and join the lifecycle first, so they are ready when the steps
     * below run: doOnCreate (set the layout, read extras), initView, initObserver, initLoad.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initPlugins().forEach { plugin ->
            plugin.context = this
            lifecycle.addObserver(plugin)
        }
        doOnCreate(savedInstanceState)
        initView()
        initObserver()
        initLoad()
    }

    open fun initPlugins(): List<BasePlugin> = emptyList()

    open fun doOnCreate(savedInstanceState: Bundle?) {}

    open fun initView() {}

    open fun initObserver() {}

    open fun initLoad() {}

    /**
     * The layout's Toolbar (id action_bar) becomes the action bar with the title resId (0 leaves
     * it empty) and an up arrow that closes the screen.
     */
    fun initActionBar(resId: Int) {
        val toolbar = findViewById<Toolbar>(R.id.action_bar)
        setSupportActionBar(toolbar)
        if (resId != 0) supportActionBar?.setTitle(resId) else title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    fun isPermissionGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}
