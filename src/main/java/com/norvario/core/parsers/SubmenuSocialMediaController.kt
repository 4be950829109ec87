/*
 * Fetches the social media submenu feed through the APICoordinator API on an IO thread and passes
 * the response's data to the delegate on the main thread. Failures send the throwable's message,
 * or a social-media-specific fallback text. The feed URL is split at "/public/" into the base URL
 * and the path.
 */
package com.norvario.core.parsers

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.models.SubmenuSocialMediaFeed
import com.norvario.core.transactions.ReturnDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * This class handles the download and parsing of a [SubmenuSocialMediaFeed]
 *
 */
class SubmenuSocialMediaController(mAct: CoordinatorActivity) : Controller<SubmenuSocialMediaFeed>(mAct) {
    override fun download(feed: String, onResult: ReturnDelegate<SubmenuSocialMediaFeed>) {
        var disposable: Disposable? = null
        // ".../app/public/social.json" gives base ".../app/" and path "social.json". Without
        // "public/", substring throws before any request.
        val baseURL = feed.substring(0, feed.indexOf("public/"))
        disposable = getRetrofit(baseURL).create(APICoordinator.API::class.java)
            .getSubmenuSocialMediaFeed(feed.split("/public/")[1])
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    onResult.receive(result.data)
                    disposable?.dispose()
                },
                {
                    onResult.error(it.message ?: "Could not load the social media feed")
                    disposable?.dispose()
                }
            )
    }
}
