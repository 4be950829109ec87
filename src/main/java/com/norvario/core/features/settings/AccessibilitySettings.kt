/*
 * Binds one switch to a cached Boolean. onViewInflated sets the switch from the cache before
 * attaching the listener, so loading the state does not write it back. Every later flip caches the
 * new value at once.
 */
package com.norvario.core.features.settings

import android.os.Bundle
import android.view.View
import android.widget.Switch
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.utility.OCVArgs

/**
 * Accessibility settings: whether the widget pager slides to its next page on its own. The choice
 * is cached under "widgetAutoscroll"/"accessibility", which WidgetBuilder's auto-slider reads on
 * every tick (only a cached false stops it).
 */
class AccessibilitySettings : OCVFragment() {

    /**
     * Lazy, so the lookup happens on first use in onViewInflated, after the layout exists.
     */
    private val autoscrollSwitch by lazy { findViewById(R.id.accessibility_autoscroll_switch) as Switch }

    private val transactionCoordinator = TransactionCoordinator.getInstance()

    override fun onViewInflated() {
        // Nothing cached yet means the slider runs
        autoscrollSwitch.isChecked = transactionCoordinator.load<Boolean>("widgetAutoscroll", "accessibility") != false
        // Caches on every change; nothing is written when the screen is only opened.
        autoscrollSwitch.setOnCheckedChangeListener { _, isChecked ->
            transactionCoordinator.cache("widgetAutoscroll", "accessibility", isChecked)
        }
    }

    override fun setLayoutID() {
        layoutID = R.layout.accessibility_settings_frag
    }

    override fun onClick(v: View) {
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            // The OCVArgs are stored in the bundle under "args".
            val fragment = AccessibilitySettings()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
