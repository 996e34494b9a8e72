/*
 * Builds a ViewModelFactory around the production DAO of the ProDatabase instance that getInstance
 * returns for the context.
 */
package mah.production.ve.di

import android.content.Context
import mah.production.ve.repository.db.ProDatabase
import mah.production.ve.ui.home.ViewModelFactory

object Injection {

    fun provideViewModelFactory(context: Context): ViewModelFactory {
        val productionDao = ProDatabase.getInstance(context).productionDao()
        return ViewModelFactory(productionDao)
    }
}
