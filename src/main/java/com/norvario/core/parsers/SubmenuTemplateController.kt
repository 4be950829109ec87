package com.norvario.core.parsers

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.models.SubmenuTemplate
import com.norvario.core.transactions.ReturnDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class SubmenuTemplateController(mAct:CoordinatorActivity): Controller<SubmenuTemplate>(mAct){

    override fun download(feed: String, onResult: ReturnDelegate<SubmenuTemplate>) {
        // Held so each callback can dispose its own subscription after delivering the result.
        var subscription: Disposable? = null

        // Base URL runs up to the last slash, the feed name follows it
        subscription = getRetrofit(feed.substring(0, feed.lastIndexOf('/')+1)).create(APICoordinator.API::class.java)
                .getSubmenuTemplateFeed(feed.substring(feed.lastIndexOf('/')+1))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    onResult.receive(result.data)
                    subscription?.dispose()
                }, {
                    // Errors report an empty result so a caller waiting on it gets an answer.
                    onResult.receive(null)
                    subscription?.dispose()
                })
    }
}
