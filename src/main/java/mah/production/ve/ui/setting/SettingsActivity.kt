/*
 * Sets up the settings screen with its action bar, shows the installed version name, and copies a
 * stored group number to the clipboard when the feedback row is tapped.
 */
package mah.production.ve.ui.setting

import android.os.Bundle
import kotlinx.android.synthetic.main.settings_activity.*
import mah.production.ve.R
import mah.production.ve.framework.BaseActivity
import mah.production.ve.utils.copyTextToClipboard

class SettingsActivity : BaseActivity() {
  override fun doOnCreate(savedInstanceState: Bundle?) {
    super.doOnCreate(savedInstanceState)
    setContentView(R.layout.settings_activity)

    initActionBar(R.string.title_activity_settings)
  }

  override fun initView() {
    super.initView()
    // Reads versionName from this app's own package info.
    appVersion.text = getString(R.string.app_version, packageManager.getPackageInfo(packageName, 0).versionName)
    feedbackTv.setOnClickListener {
      copyTextToClipboard(getString(R.string.qq_flock_number))
    }
  }
}
