/*
 * Fetches the offender-watch feed with Retrofit and RxJava. The request runs on the IO scheduler,
 * and its result or error is handed to the ReturnDelegate on the main thread. getRetrofit comes
 * from Controller and builds a client for the base URL; the API's getSexOffenderFeed takes only
 * the file part.
 */
package com.norvario.core.features.sex_offenders

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.models.OffenderWatchFeed
import com.norvario.core.parsers.Controller
import com.norvario.core.transactions.ReturnDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Downloads and parses the [OffenderWatchFeed] (county and pins) that [SexOffendersMapFragment]
 * is opened with. The feed URL is split at its last "/" into the base URL and the file name.
 */
class OffenderWatchController(mAct: CoordinatorActivity) : Controller<OffenderWatchFeed>(mAct) {
    override fun download(feed: String, onResult: ReturnDelegate<OffenderWatchFeed>) {
        // The variable is declared before it is assigned so the callbacks below can dispose their
        // own subscription once the single result or error arrives.
        var disposable: Disposable? = null
        val split = feed.lastIndexOf("/") + 1
        disposable = getRetrofit(feed.substring(0, split)).create(APICoordinator.API::class.java)
            .getSexOffenderFeed(feed.substring(split))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    onResult.receive(result)
                    disposable?.dispose()
                },
                {
                    // A throwable without a message still reaches the caller, with a fixed text.
                    onResult.error(it.message ?: "Could not load the feed")
                    disposable?.dispose()
                }
            )
    }
}
