/*
 * Downloads the contacts feed on an io thread and delivers it to onResult on the main thread, or
 * null on any error. It splits the URL at its last slash, not at "public/", and passes the whole
 * response on rather than a data field.
 */
package com.norvario.core.parsers

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.models.ContactsFeed
import com.norvario.core.transactions.ReturnDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * This class handles the download and parsing of a [ContactsFeed]
 *
 */
class ContactsController(mAct: CoordinatorActivity) : Controller<ContactsFeed>(mAct) {
    override fun download(feed: String, onResult: ReturnDelegate<ContactsFeed>) {
        var disposable: Disposable? = null
        val baseURL = feed.substring(0, feed.lastIndexOf('/') + 1)
        disposable = getRetrofit(baseURL).create(APICoordinator.API::class.java)
            .getContactsFeed(feed.substring(feed.lastIndexOf('/') + 1))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    onResult.receive(result)
                    disposable?.dispose()
                },
                {
                    onResult.receive(null)
                    disposable?.dispose()
                }
            )
    }
}
