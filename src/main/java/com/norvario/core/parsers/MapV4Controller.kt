/*
 * Fetches a MapV4 feed through the APICoordinator API on an IO thread and delivers it to the
 * caller's delegate on the main thread, or sends an error message on failure. The feed URL is cut
 * at "public/" into a base URL and a relative path.
 */
package com.norvario.core.parsers

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.models.MapV4Feed
import com.norvario.core.transactions.ReturnDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * This class handles the download and parsing of a [MapV4Feed]
 *
 */
class MapV4Controller(mAct: CoordinatorActivity) : Controller<MapV4Feed>(mAct) {
    override fun download(feed: String, onResult: ReturnDelegate<MapV4Feed>) {
        var disposable: Disposable? = null
        // Gives ".../app/" for ".../app/public/x.json". A feed without "public/" makes substring
        // throw here, before any request.
        val baseURL = feed.substring(0, feed.indexOf("public/"))
        // The response wraps the feed, and its data field is what the delegate receives.
        disposable = getRetrofit(baseURL).create(APICoordinator.API::class.java)
            .getMapFeed(feed.split("/public/")[1])
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    onResult.receive(result.data)
                    disposable?.dispose()
                },
                {
                    onResult.error(it.message ?: "Could not load the feed")
                    disposable?.dispose()
                }
            )
    }
}
