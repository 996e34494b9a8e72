/*
 * Builds MainViewModel instances wired to the given ProductionDao and rejects any other requested
 * class with IllegalArgumentException.
 */
package mah.production.ve.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import mah.production.ve.repository.db.ProductionDao

class ViewModelFactory(private val productionDao: ProductionDao) :
    ViewModelProvider.Factory {

    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // isAssignableFrom also matches a supertype such as ViewModel itself, and such a request
        // still receives a MainViewModel.
        if (modelClass.isAssignableFrom(MainViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return MainViewModel(productionDao) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
