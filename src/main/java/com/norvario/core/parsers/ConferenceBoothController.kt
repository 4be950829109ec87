package com.norvario.core.parsers

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.models.BoothTrackerFeed
import com.norvario.core.transactions.ReturnDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * This class handles the download and parsing of a [BoothTrackerFeed]
 *
 * @param mAct The class that implements [CoordinatorActivity]
 *
 */
class ConferenceBoothController(mAct: CoordinatorActivity) : Controller<BoothTrackerFeed>(mAct) {
    /**
     * This will download and parse a conference feed
     *
     * @param feed A string that contains the URL of the backend
     * @param onResult The method that will be called once there is a result
     */
    override fun download(feed: String, onResult: ReturnDelegate<BoothTrackerFeed>) {
        // Held in a variable so either callback can dispose of its own subscription when it
        // completes.
        var disposable: Disposable? = null
        val baseURL = feed.substring(0, feed.indexOf("public/"))
        disposable = getRetrofit(baseURL).create(APICoordinator.API::class.java)
            .getConferenceBoothFeed(feed.split("/public/")[1])
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    onResult.receive(result.data)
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
