/*
 * Downloads the emergency info feed through Controller's Retrofit setup, running the request on an
 * io thread and delivering the response's data field to onResult on the main thread. The feed URL
 * is split around "public/" into a base URL and a relative path.
 */
package com.norvario.core.parsers

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.models.EmergencyInfoFeed
import com.norvario.core.transactions.ReturnDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * This class handles the download and parsing of a [EmergencyInfoFeed]
 *
 */
class EmergencyInfoController(mAct: CoordinatorActivity) : Controller<EmergencyInfoFeed>(mAct) {
    override fun download(feed: String, onResult: ReturnDelegate<EmergencyInfoFeed>) {
        var disposable: Disposable? = null
        val baseURL = feed.substring(0, feed.indexOf("public/"))
        disposable = getRetrofit(baseURL).create(APICoordinator.API::class.java)
            .getEmergencyInfoFeed(feed.split("/public/")[1])
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    onResult.receive(result.data)
                    disposable?.dispose()
                },
                {
                    // On error onResult receives null, and the subscription is released.
                    onResult.receive(null)
                    disposable?.dispose()
                }
            )
    }
}
