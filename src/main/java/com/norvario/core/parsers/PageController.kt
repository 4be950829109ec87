/*
 * Downloads one page feed with OkHttp at its full URL and decodes the wrapped response with the
 * controller's Moshi into a BlogItem. The result is delivered on the main thread. Because the URL
 * is requested exactly as given, no "public/" split is needed here.
 */
package com.norvario.core.parsers

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.models.BlogItem
import com.norvario.core.transactions.ReturnDelegate
import com.squareup.moshi.Types
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.Request

/**
 * This class handles the download and parsing of a [BlogItem]: the page feed at its own URL (an app's
 * `.../public/page_x.json`, or another page feed such as Settings' legal ones, which have no "public/")
 *
 */
class PageController(mAct: CoordinatorActivity) : Controller<BlogItem>(mAct) {
    override fun download(feed: String, onResult: ReturnDelegate<BlogItem>) {
        var disposable: Disposable? = null
        // Internal is nested in APICoordinator, so its parameterized type Internal<BlogItem> is
        // built with the owner.
        val type = Types.newParameterizedTypeWithOwner(APICoordinator::class.java, APICoordinator.Internal::class.java, BlogItem::class.java)
        // fromCallable runs the blocking call on the IO scheduler. Anything it throws, such as a
        // missing body or a JSON null tripping the !!, reaches the error callback.
        disposable = Observable.fromCallable {
            // use closes the response once the body has been read, whether decoding succeeds or
            // throws.
            getClient(mAct.cacheDir).newCall(Request.Builder().url(feed).build()).execute()
                .use { moshi.adapter<APICoordinator.Internal<BlogItem>>(type).fromJson(it.body!!.source())!! }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    onResult.receive(result.data)
                    disposable?.dispose()
                },
                {
                    onResult.error(it.message ?: "Could not load the feed")
                    disposable?.dispose()
                }
            )
    }
}
