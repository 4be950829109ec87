/*
 * Fetches the static onboarding popup feed from a URL: Retrofit runs the request on an IO thread,
 * and the callback gets the feed data on the main thread, or null on any error.
 */
package com.norvario.core.features.onboarding_popup

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.parsers.Controller
import com.norvario.core.transactions.ReturnDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class StaticOnboardingController(mAct: CoordinatorActivity) : Controller<StaticOnboardingPopupFeed>(mAct) {

    override fun download(feed: String, onResult: ReturnDelegate<StaticOnboardingPopupFeed>) {
        var disposable: Disposable? = null
        disposable = getRetrofit(feed.substring(0, feed.lastIndexOf('/') + 1))
            .create(APICoordinator.API::class.java)
            .getStaticOnboardingFeed(feed.substring(feed.lastIndexOf('/') + 1))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    onResult.receive(result.data)
                    disposable?.dispose()
                },
                { error ->
                    onResult.receive(null)
                    disposable?.dispose()
                }
            )
    }
}
