package mah.production.ve.ui.home

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.Completable
import java.io.File
import mah.production.ve.core.VideoHelper
import mah.production.ve.core.VideoInfo
import mah.production.ve.framework.BaseViewModel
import mah.production.ve.framework.rxjava.RxSchedulers
import mah.production.ve.framework.rxjava.guard
import mah.production.ve.repository.db.Production
import mah.production.ve.repository.db.ProductionDao

class MainViewModel(private val productionDao: ProductionDao) : BaseViewModel() {

    private val _videoInfos = MutableLiveData<List<VideoInfo>>()
    private val _delectAllCache = MutableLiveData<Boolean>()

    val videoInfos: LiveData<List<VideoInfo>> = _videoInfos
    val delectAllCache: LiveData<Boolean> = _delectAllCache

    /**
     * One entry per stored export. An export whose file is gone or cannot be read
     * is left out, so it does not keep the others from showing.
     */
    fun getAllProduction() {
        RxSchedulers.schedule(productionDao.getAllProduct().map { productions ->
            productions.filter { File(it.path).exists() }
                .mapNotNull { toVideoInfo(it) }
        }).subscribe({
            _videoInfos.postValue(it)
        }, {
            it.printStackTrace()
        }).guard(this)
    }

    /**
     * A video gets its size, duration and thumbnail from VideoHelper; a GIF or an image only
     * needs its path.
     */
    private fun toVideoInfo(pro: Production): VideoInfo? = try {
        if (pro.type == Production.TYPE_VIDEO) {
            VideoHelper.getVideoInfo(pro.path, 1).blockingGet().apply { type = pro.type }
        } else {
            VideoInfo(0, 0, 0, arrayListOf(), pro.path, pro.rotation, pro.type)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    fun deleteAllProduction() {
        productionDao.deleteAllProductions()
            .subscribeOn(RxSchedulers.io())
            .subscribe({
                _delectAllCache.postValue(true)
            }, {
                it.printStackTrace()
            }).guard(this)
    }

    /**
     * Removes the temporary files that FilesUtils.genOutVideoCache* writes in the external cache
     * folder: files_<millis>.txt, SC-<millis>.mp4 and SC-<millis>.ts.
     */
    fun deleteCacheFile(context: Context) {
        val cacheDir = context.externalCacheDir ?: return
        Completable.fromAction {
            cacheDir.listFiles { file ->
                file.name.matches(Regex("files_\\d+\\.txt|SC-\\d+\\.(mp4|ts)"))
            }?.forEach { it.delete() }
        }.subscribeOn(RxSchedulers.io())
            .subscribe({}, {
                it.printStackTrace()
            }).guard(this)
    }
}
