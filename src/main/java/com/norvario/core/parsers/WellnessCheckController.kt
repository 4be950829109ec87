/*
 * Fetches the wellness check feed through Retrofit and RxJava: download splits the feed URL, runs
 * getWellnessCheckFeed on the I/O scheduler, and hands result.data, or null on error, to onResult
 * on the main thread.
 */
package com.norvario.core.parsers

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.models.WellnessCheckFeed
import com.norvario.core.transactions.ReturnDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class WellnessCheckController(mAct:CoordinatorActivity): Controller<WellnessCheckFeed>(mAct) {

    /**
     * For the feed "x/api/public/checks", the base URL is "x/api/" and the path passed to
     * getWellnessCheckFeed is "checks".
     */
    override fun download(feed: String, onResult: ReturnDelegate<WellnessCheckFeed>) {
        var subscription: Disposable? = null

        // Base URL runs up to "public/", the feed path follows "/public/"
        subscription = getRetrofit(feed.substring(0,feed.indexOf("public/"))).create(APICoordinator.API::class.java)
                .getWellnessCheckFeed(feed.split("/public/")[1])
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    onResult.receive(result.data)
                    // The subscription is disposed once the data has been handed to onResult.
                    subscription?.dispose()
                }, {
                    // On error onResult receives null, and the subscription is released.
                    onResult.receive(null)
                    subscription?.dispose()
                })
    }
}
