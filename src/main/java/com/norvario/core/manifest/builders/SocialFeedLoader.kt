/*
 * Downloads a social media feed for a submenu item by turning a callback-based controller into a
 * suspending call, then builds the feed's view on the main thread.
 */
package com.norvario.core.manifest.builders

import android.view.View
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.models.SubmenuItem
import com.norvario.core.models.SubmenuObject
import com.norvario.core.models.SubmenuSocialMediaFeed
import com.norvario.core.parsers.SubmenuSocialMediaController
import com.norvario.core.transactions.ReturnDelegate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

private suspend fun SubmenuBuilder.loadSocialFeed(item: SubmenuItem, activity: CoordinatorActivity, submenu: SubmenuObject): View {
        //start a download
        val feed: SubmenuSocialMediaFeed = suspendCoroutine {
            if (item.url!!.startsWith("https://"))
                // The delegate's receive resumes the suspended coroutine with the downloaded feed.
                SubmenuSocialMediaController(activity).download(item.url, object : ReturnDelegate<SubmenuSocialMediaFeed> {
                    override fun receive(returnedObject: SubmenuSocialMediaFeed) {
                        it.resume(returnedObject)
                    }
                })
            else
                it.resumeWithException(IllegalArgumentException("Unsupported feed URL: ${item.url}"))
        }
        // The view is built on Dispatchers.Main whichever thread the delegate resumed on.
        return withContext(Dispatchers.Main) {
            //once one arrives, create a view
            SocialFeedUpdate(feed, this@loadSocialFeed, item, submenu, activity)
        }
}
