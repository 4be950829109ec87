/*
 * Turns the feed's features map into labelled card buttons and runs the feature a tapped button
 * names. The feature is looked up by id when the tap happens.
 */
package com.norvario.core.features.dynamic_asset_tracker.form_components

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.DynamicAssetTrackerFeed
import com.norvario.core.models.FeatureObject

/** A button of an asset card: its label and the feature it opens. */
class DATFeatureButton(val title: String, val feature: FeatureObject)

/** The card buttons of the feed, by button id: each names a feature of the feed's "features" map. */
val DynamicAssetTrackerFeed.buttons: Map<String, DATFeatureButton>?
    get() = features?.mapValues { DATFeatureButton(it.value.title ?: "", it.value) }

/** Opens the feature behind the card button [id]; an id the feed does not name opens nothing. */
class DATButtonClick(private val id: String, private val mAct: CoordinatorActivity, private val feed: DynamicAssetTrackerFeed) {
    fun onClick() {
        val feature = feed.features?.get(id) ?: return
        // runFeature receives null as its first argument and only the looked-up feature.
        ManifestActionRunner.getInstance().runFeature(null, feature)
    }
}

/**
 * Builds the handler without looking anything up; the feature is found by id only when onClick
 * runs.
 */
fun buttonClick(id: String, mAct: CoordinatorActivity, feed: DynamicAssetTrackerFeed): DATButtonClick =
    DATButtonClick(id, mAct, feed)
