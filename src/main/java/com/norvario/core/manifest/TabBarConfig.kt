package com.norvario.core.manifest

import com.norvario.core.base.BaseFragment

/**
 * A tool for generating the fragments in [ManifestTabFragment].
 * @param fragment Fragment to redirect to
 * @param title The text displayed in the tab
 * @param icon The image shown in the tab
 */
data class TabBarConfig(val fragment: BaseFragment, val title: String, val icon: Any, val inactiveIconURL: String?, val inactiveIconURLUseTint: Boolean){

}
