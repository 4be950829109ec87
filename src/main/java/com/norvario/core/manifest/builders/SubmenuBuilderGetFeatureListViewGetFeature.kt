/*
 * Resolves a feature name to its FeatureObject in the manifest, as a function object. An unknown
 * name shows a toast and yields an empty FeatureObject instead of failing.
 */
package com.norvario.core.manifest.builders

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.MainManifestFeed

internal class SubmenuBuilderGetFeatureListViewGetFeature(
    private val manifest: MainManifestFeed,
    private val builder: SubmenuBuilder,
    private val mAct: CoordinatorActivity
) : (String) -> FeatureObject {
    override fun invoke(featureName: String): FeatureObject {
        return manifest.features[featureName] ?: mAct.run {
            displayToast("Unable to find feature with id \"$featureName\"")
            FeatureObject()
        }
    }
}
