/*
 * Room database of Production rows, kept as a single shared instance. insertPro runs the DAO
 * insert on the io scheduler without waiting for it, with completableIgnored as the subscriber.
 */
package mah.production.ve.repository.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import mah.production.ve.App
import mah.production.ve.framework.rxjava.RxSchedulers
import mah.production.ve.framework.rxjava.completableIgnored

/**
 * 草稿Global Database
 */
@Database(entities = [Production::class], version = 1, exportSchema = false)
abstract class ProDatabase : RoomDatabase() {

    abstract fun productionDao(): ProductionDao

    companion object {

        @Volatile
        private var instance: ProDatabase? = null

        /**
         * Built on first use from App.app, so the first insertPro also builds the database if
         * nothing has yet.
         */
        private val productionDao by lazy { getInstance(App.app).productionDao() }

        fun insertPro(pro: Production) {
            productionDao.insertProduct(pro)
                .subscribeOn(RxSchedulers.io())
                .subscribe(completableIgnored())
        }

        /**
         * Double-checked locking: the volatile field is read without a lock, then checked again
         * inside synchronized, so only one instance is built.
         */
        fun getInstance(context: Context): ProDatabase =
            instance ?: synchronized(this) {
                instance ?: buildDatabase(context)
                    .also { instance = it }
            }

        /**
         * Uses the application context, so the singleton keeps no reference to the context passed
         * in.
         */
        private fun buildDatabase(context: Context) =
            Room.databaseBuilder(context.applicationContext, ProDatabase::class.java, "production.db")
                .build()
    }

}
