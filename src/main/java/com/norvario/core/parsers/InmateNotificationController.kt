/*
 * Fetches the inmate registration language feed through the APICoordinator API on an IO thread. It
 * hands the decoded feed, or an error message, to the caller's delegate on the main thread. The
 * feed URL is split into a base URL and a file name for the request.
 */
package com.norvario.core.parsers

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.models.InmateRegistrationLanguageFeed
import com.norvario.core.transactions.ReturnDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * This class handles the download and parsing of a [InmateRegistrationLanguageFeed]
 *
 */
class InmateNotificationController(mAct: CoordinatorActivity) : Controller<InmateRegistrationLanguageFeed>(mAct) {
    override fun download(feed: String, onResult: ReturnDelegate<InmateRegistrationLanguageFeed>) {
        // Declared before subscribing so that the callbacks can dispose the subscription after
        // delivering their result.
        var disposable: Disposable? = null
        // The URL is split at its last slash, which stays in the base: ".../b/feed.json" gives
        // base ".../b/" and path "feed.json". With no slash, the base is empty and the path is the
        // whole string.
        val baseURL = feed.substring(0, feed.lastIndexOf('/') + 1)
        disposable = getRetrofit(baseURL).create(APICoordinator.API::class.java)
            .getInmateRegistrationLanguage(feed.substring(feed.lastIndexOf('/') + 1))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    onResult.receive(result)
                    disposable?.dispose()
                },
                {
                    // A throwable without a message still yields a text for the delegate.
                    onResult.error(it.message ?: "Could not load the feed")
                    disposable?.dispose()
                }
            )
    }
}
