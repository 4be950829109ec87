package com.norvario.core.parsers

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.models.AdsFeed
import com.norvario.core.transactions.ReturnDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * This class handles the download and parsing of a [AdsFeed]
 *
 * @param mAct The class that implements [CoordinatorActivity]
 *
 */
class AdController(mAct: CoordinatorActivity) : Controller<AdsFeed>(mAct) {
    /**
     * This will download and parse a ad feed
     *
     * @param feed A string that contains the URL of the backend
     * @param onResult The method that will be called once there is a result
     */
    override fun download(
        feed: String,
        onResult: ReturnDelegate<AdsFeed>
    ) {
        // Captured by the callbacks so the subscription can be released once it finishes
        var disposable: Disposable? = null
        // The base URL is the feed up to its "public/" folder, which getAdsFeed adds back
        val baseURL = feed.substring(0, feed.indexOf("public/"))
        disposable = getRetrofit(baseURL).create(APICoordinator.API::class.java)
            .getAdsFeed(feed.split("/public/")[1])
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    onResult.receive(result.data)
                    // Disposing releases the subscription once the single result has been
                    // delivered.
                    disposable?.dispose()
                },
                {
                    // On any error the callback still fires, with null, so callers must handle a
                    // null feed.
                    onResult.receive(null)
                    disposable?.dispose()
                }
            )

    }
}
