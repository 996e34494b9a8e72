/*
 * Exposes a read-only LiveData text that starts out holding a fixed string, which nothing here
 * changes afterward.
 */
package mah.production.ve.ui.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import mah.production.ve.framework.BaseViewModel

class HomeViewModel : BaseViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is home Fragment"
    }
    val text: LiveData<String> = _text
}
