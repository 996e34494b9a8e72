package mah.production.ve.framework.rxjava

import io.reactivex.CompletableObserver
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import mah.production.ve.framework.BaseViewModel

object RxSchedulers {

    fun io(): Scheduler = Schedulers.io()

    fun computation(): Scheduler = Schedulers.computation()

    fun ui(): Scheduler = AndroidSchedulers.mainThread()

    /**
     * The work runs on the IO scheduler and the result is delivered on the main thread.
     */
    fun <T> schedule(single: Single<T>): Single<T> =
        single.subscribeOn(io()).observeOn(ui())

    fun <T> schedule(observable: Observable<T>): Observable<T> =
        observable.subscribeOn(io()).observeOn(ui())
}

/**
 * For fire-and-forget work: completion is ignored, an error is only printed.
 */
fun completableIgnored(): CompletableObserver = object : CompletableObserver {
    override fun onSubscribe(d: Disposable) {}

    override fun onComplete() {}

    override fun onError(e: Throwable) {
        e.printStackTrace()
    }
}

/**
 * Hands the subscription to the view model, which disposes it when cleared.
 */
fun Disposable.guard(viewModel: BaseViewModel) {
    viewModel.addDisposable(this)
}
