/*
 * Fetches the feed with the Retrofit API of APICoordinator on an I/O thread. It reports the
 * unwrapped `data` to the caller's ReturnDelegate on the main thread. On failure it reports the
 * error message instead, or fixed text when the error has none.
 */
package com.norvario.core.features.narcan

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.models.NarcanFeed
import com.norvario.core.parsers.Controller
import com.norvario.core.transactions.ReturnDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Downloads the NarcanFeed (colours and report form of the overdose help screens) that
 * NarcanHelpFragment needs, already parsed, as its "data" argument.
 */
class NarcanController(mAct: CoordinatorActivity) : Controller<NarcanFeed>(mAct) {

    /**
     * The feed string must contain "/public/". For "X/public/narcan.json" the base handed to
     * getRetrofit is "X/" and the path argument is "narcan.json". A string without it throws from
     * substring or from the [1] index before any request is made.
     */
    override fun download(feed: String, onResult: ReturnDelegate<NarcanFeed>) {
        // Held in a var so the callbacks can dispose their own subscription after the result or
        // error arrives.
        var subscription: Disposable? = null

        // Base URL runs up to "public/", the feed path follows "/public/"
        subscription = getRetrofit(feed.substring(0, feed.indexOf("public/"))).create(APICoordinator.API::class.java)
                .getNarcanFeed(feed.split("/public/")[1])
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    onResult.receive(result.data)
                    subscription?.dispose()
                }, { error ->
                    onResult.error(error.message ?: "NarcanFeed request failed")
                    subscription?.dispose()
                })
    }
}
