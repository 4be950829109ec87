/*
 * Fetches the gallery feed on an io thread and hands the whole parsed GalleryFeed, not a data
 * field, to onResult on the main thread. Each call builds a new Retrofit and OkHttp client, and
 * these share one 10 MB cache per cache directory.
 */
package com.norvario.core.parsers

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.models.GalleryFeed
import com.norvario.core.transactions.ReturnDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * This class handles the download and parsing of a [GalleryFeed]
 *
 */
class GalleryController(mAct: CoordinatorActivity) : Controller<GalleryFeed>(mAct) {
    override fun download(feed: String, onResult: ReturnDelegate<GalleryFeed>) {
        var disposable: Disposable? = null
        val baseURL = feed.substring(0, feed.indexOf("public/"))
        // If "/public/" appears twice in the feed, index 1 holds only the text between the first
        // and second occurrence, so the rest of the path is dropped.
        disposable = getRetrofit(baseURL).create(APICoordinator.API::class.java)
            .getGalleryFeed(feed.split("/public/")[1])
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    onResult.receive(result)
                    disposable?.dispose()
                },
                {
                    // A failed download reaches onResult as null.
                    onResult.receive(null)
                    disposable?.dispose()
                }
            )
    }
}
