/*
 * Builds the view for a social media section by handing the feed to the builder's
 * buildSocialMediaView. When the feed is null, it returns an empty View so the caller still has a
 * view to add.
 */
package com.norvario.core.manifest.builders

import android.view.View

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.models.SubmenuItem
import com.norvario.core.models.SubmenuObject
import com.norvario.core.models.SubmenuSocialMediaFeed

internal suspend fun SubmenuBuilder.socialFeedView(
    feed: SubmenuSocialMediaFeed?,
    builder: SubmenuBuilder,
    item: SubmenuItem,
    submenu: SubmenuObject,
    mAct: CoordinatorActivity
): View = feed?.let {
    builder.buildSocialMediaView(
        socialMedia = it,
        item,
        submenu,
        mAct
    )
} ?: View(mAct)
