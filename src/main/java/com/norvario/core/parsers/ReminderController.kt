/*
 * Downloads the reminder feed through Retrofit and RxJava: download splits the feed URL into a
 * base URL and a path, subscribes on the I/O scheduler, and passes the result's data, or null on
 * error, to onResult on the main thread.
 */
package com.norvario.core.parsers

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.models.Reminder
import com.norvario.core.transactions.ReturnDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ReminderController(mAct:CoordinatorActivity): Controller<Reminder>(mAct) {

    override fun download(feed: String, onResult: ReturnDelegate<Reminder>) {
        // Declared before the chain is assigned so that both callbacks can dispose the
        // subscription once data or an error has been handed on.
        var subscription: Disposable? = null

        // Base URL runs up to "public/", the feed path follows "/public/"
        subscription = getRetrofit(feed.substring(0,feed.indexOf("public/"))).create(APICoordinator.API::class.java)
                .getRemindersFeed(feed.split("/public/")[1])
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    onResult.receive(result.data)
                    subscription?.dispose()
                }, {
                    onResult.receive(null)
                    subscription?.dispose()
                })
    }
}
