/*
 * Builds a paginated blog request from the feature's url and subtypes as soon as the view model is
 * created, fetches the first page and publishes its entries through a read-only state flow. A
 * successful response is also cached under the "blog" group keyed by the feature url. On failure
 * or an empty response, the same cache entry is read back, and if none exists an empty list is
 * cached instead. Observers of blogFeed start with an empty list until one of these paths sets a
 * value.
 */
package com.norvario.core.widget.models

import android.util.Pair

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.norvario.core.R
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.features.blog.PaginatedBlogFragment
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.BlogItem
import com.norvario.core.models.FeatureObject
import com.norvario.core.transactions.ReturnDelegate

import java.util.Vector

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class NewsBlogWidgetViewModel(val mAct : ManifestActivity, val featureObject : FeatureObject) : ViewModel() {

    private val paginatedBlogRoute = "https://blogapi.example/prod/paginatedBlog/"

    // Data holder for blog articles
    private val _blogFeed = MutableStateFlow<List<BlogItem>>( emptyList())

    /**
     * Exposes the mutable flow as a read-only StateFlow, so only this view model can change the
     * list.
     */
    val blogFeed: StateFlow<List<BlogItem>> get() = _blogFeed

    init {
        viewModelScope.launch {

            // The feature must carry a url; a null url throws here and the coroutine ends before
            // any request is made.
            val url = featureObject.url!!

            // A url containing "blog_" but no ".json" takes the key up to the end of the url.
            // For ".../blog_news.json" the key is "blog_news"; for ".../feeds/news.json" it is
            // "news".
            val blogKey = when {
                url.contains("blog_") -> {
                    val startIndex = url.indexOf("blog_")
                    val endIndex = url.indexOf(".json").let { if (it < 0) url.length else it }
                    url.substring(startIndex, endIndex)
                }
                url.contains(".json") -> {
                    val startIndex = url.lastIndexOf("/")
                    val endIndex = url.indexOf(".json")
                    url.substring(startIndex + 1, endIndex)
                }
                else -> {
                    val startIndex = url.lastIndexOf("/")
                    url.substring(startIndex + 1)
                }
            }

            val subs = featureObject.subtypes ?: emptyList()

            // Checks run in a fixed order, so the first match wins: subtypes ["alphaZA",
            // "dateAsc"] give "dateAsc", and no matching subtype gives "dateDesc".
            val sort = if (subs.contains("dateAsc")) {
                "dateAsc"
            } else if (subs.contains("alphaAZ")) {
                "nameAZ"
            } else if (subs.contains("alphaZA")) {
                "nameZA"
            } else if (subs.contains("rand")) {
                "rand"
            } else {
                "dateDesc"
            }

            // An explicit limit subtype beats the random default: ["rand", "limit50"] gives 50,
            // ["rand"] alone gives 250, and no subtype gives 25.
            val limit = if (subs.contains("limit10")) {
                10
            } else if (subs.contains("limit50")) {
                50
            } else if (subs.contains("limit100")) {
                100
            } else if(sort == "rand") {
                250
            } else {
                25
            }

            // "rtjb" is checked before "integration", so a feature listing both is sent as "rtjb".
            val type = if (subs.contains("rtjb")) {
                "rtjb"
            } else if (subs.contains("integration")) {
                "integration"
            } else {
                "normal"
            }

            val params = arrayListOf<Pair<String, String>>()
            params.add(Pair("blogKey", blogKey))
            params.add(Pair("limit", limit.toString()))
            params.add(Pair("sort", sort))
            params.add(Pair("type", type))
            // Only page 1 is ever requested, so the widget shows at most the first page's entries.
            params.add(Pair("page", "1"))

            APICoordinator.getInstance()
                .GET(paginatedBlogRoute, object : ReturnDelegate<String> {

                    override fun receive(value: String?) {
                        if (value != null) {

                            // Replaces the whole list with the parsed entries of this page.
                            _blogFeed.value = PaginatedBlogFragment.getBlogFeed(value).entries

                            // Stores a Vector copy under the same "blog" group and url that the
                            // error path loads from.
                            TransactionCoordinator.getInstance()
                                .cache("blog", url, Vector(_blogFeed.value))
                        } else {
                            // A null body is handled like a failed request, so it also falls back
                            // to the cache.
                            error("No content")
                        }
                    }

                    override fun error(error: String) {
                        // attempt to read from cache
                        mAct.runOnUiThread {
                            try {

                                // Either a thrown load or a null result (via the !! assertion)
                                // lands in the catch block below.
                                _blogFeed.value =
                                    TransactionCoordinator.getInstance().load<Vector<BlogItem>>(
                                        "blog",
                                        url
                                    )!!.toList()
                            } catch (e: Exception) {
                                OCVLog.d("OCV - Caching Error", "No cache for ${featureObject.title}")
                                // cache empty vector
                                TransactionCoordinator.getInstance()
                                    .cache("blog", url, Vector<BlogItem>())
                            }
                        }
                    }
                },
                    Pair("x-api-key", mAct.resources.getString(R.string.aws_api_key)),
                    params,
                    featureObject.appID
                )

        }
    }
}
