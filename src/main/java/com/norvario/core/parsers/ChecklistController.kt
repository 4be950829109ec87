package com.norvario.core.parsers

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.models.ChecklistFeed
import com.norvario.core.transactions.ReturnDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * This class handles the download and parsing of a [ChecklistFeed]
 */
class ChecklistController(mAct: CoordinatorActivity) : Controller<ChecklistFeed>(mAct) {
    /**
     * Downloads the checklist feed data
     *
     * @param feed The URL of the backend
     * @param onResult The method that will be called once there is a result
     */
    override fun download(feed: String, onResult: ReturnDelegate<ChecklistFeed>) {
        // Declared before assignment so the callbacks below can dispose of the subscription they
        // belong to.
        var disposable: Disposable? = null
        // The base keeps everything up to, not including, "public/", so it ends with '/'. If
        // "public/" is absent, indexOf returns -1 and substring throws.
        val baseURL = feed.substring(0, feed.indexOf("public/"))
        disposable = getRetrofit(baseURL).create(APICoordinator.API::class.java)
            .getChecklistFeed(feed.split("/public/")[1])
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    onResult.receive(result.data)
                    disposable?.dispose()
                },
                {
                    // On error the caller receives null and the subscription is released.
                    onResult.receive(null)
                    disposable?.dispose()
                }
            )
    }

}
