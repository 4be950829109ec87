/*
 * Builds the water calculator screen in Compose: the feed named by the "url" argument is fetched
 * once, and until it arrives nothing is drawn. A pager chooses the rate type, and a text field
 * takes the water used. The selection, typed text, edit mode and calculation list live in
 * remembered Compose state, so any change redraws the screen. Calculations are read from the
 * TransactionCoordinator cache when the screen is first composed. They are written back under
 * "WaterCalc" and the cache name after every add or delete.
 */
package com.norvario.core.features.dynamic_water_calculator

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.components.HPager
import com.norvario.core.error.OCVLog
import com.norvario.core.utility.OCVArgs
import java.io.Serializable
import java.text.DateFormat
import java.util.Date

/**
 * The water bill calculator: the feed ("url") gives the rate types; the user picks one, types the water used,
 * and each calculation (base charge plus rate per unit times the use) is listed as a card, newest first, and kept.
 */
class DynamicWaterCalcFragment : OCVFragment() {

    /** One calculation as its card shows it. */
    data class Entry(val title: String, val subtitle: String?, val usage: String, val total: String, val date: String) : Serializable

    companion object {
        /**
         * Creates the fragment with its coordinator activity set and the OCVArgs stored under
         * "args" in its arguments bundle.
         */
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = DynamicWaterCalcFragment()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    /**
     * The view is a ComposeView built in onCreateView, so these layout and click hooks of
     * OCVFragment do nothing.
     */
    override fun setLayoutID() {}
    override fun onViewInflated() {}
    override fun onClick(v: View?) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ComposeView {
        val url = arguments["url"] as String
        // Without an "analyticsID" argument the feed url itself names the cached list, so each
        // feed keeps its own history.
        val cacheName = arguments["analyticsID"] as String? ?: url
        val coordinator = TransactionCoordinator.getInstance()
        return ComposeView(requireContext()).apply {
            // The composition, and every remembered value in it, is disposed when the fragment's
            // view lifecycle is destroyed.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                val feed = remember { mutableStateOf<WaterCalcFeed?>(null) }
                // The cached list seeds the entries once per composition; when nothing is cached
                // the list starts empty.
                val entries = remember { mutableStateListOf<Entry>().apply { addAll(coordinator.load<ArrayList<Entry>>("WaterCalc", cacheName) ?: listOf()) } }
                val selected = remember { mutableIntStateOf(0) }
                val usage = remember { mutableStateOf("") }
                val editFlag = remember { mutableStateOf(false) }
                // Keyed on url, so the request runs once when the content first enters composition
                // and again only if url changes.
                LaunchedEffect(url) {
                    try {
                        // The url is split at its last slash: everything up to and including it is
                        // the API base, the rest is the feed path, e.g. "a/b/feed" gives base
                        // "a/b/" and path "feed".
                        val loaded = APICoordinator.createAPI(url.substring(0, url.lastIndexOf('/') + 1))
                            .getWaterCalcFeed(url.substring(url.lastIndexOf('/') + 1)).data
                        // The default type's index among the listed types becomes the first
                        // selection; a default that is not listed gives -1, raised to 0, the first
                        // type. This is set before the feed so the first draw with the feed
                        // already uses it.
                        selected.intValue = loaded.order.filter { loaded.rateTypes.containsKey(it) }.indexOf(loaded.defaultType).coerceAtLeast(0)
                        feed.value = loaded
                    } catch (e: Exception) {
                        // On failure the feed stays null, so the screen stays empty after the
                        // toast.
                        OCVLog.e("OCV - Water Calculator", "Feed request failed: ${e.message}")
                        mAct.displayToast("The water calculator could not be loaded")
                    }
                }
                // Leaves the content lambda early, drawing nothing while the feed is still null.
                val waterFeed = feed.value ?: return@setContent
                // Only keys in "order" that also have a rate entry are shown, the same filter used
                // for the default, so the pager index and this list always line up.
                val types = waterFeed.order.filter { waterFeed.rateTypes.containsKey(it) }
                val rate = waterFeed.rateTypes[types[selected.intValue]]!!
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    // The pager writes the shared selected index; a rate type with no title is
                    // labelled by its key.
                    HPager(selected, types.map { waterFeed.rateTypes[it]?.title ?: it })
                    // Amounts show to two decimals with missing values as 0.00, e.g. a base of
                    // 12.5 shows as $12.50.
                    Text("Base charge $${"%.2f".format(rate.baseCharge ?: 0.0)}, $${"%.2f".format(rate.ratePerUnit ?: 0.0)} per ${rate.unit ?: "unit"}",
                        Modifier.padding(12.dp))
                    TextField(usage.value, { usage.value = it }, Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                        label = { Text("Water used (${rate.unit ?: "units"})") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                        // The text is trimmed and must parse as a number of zero or more; for
                        // example, "abc" and "-2" only show the toast. Example: base 12.0, rate
                        // 0.25 per "gal" and input "40" give 12.0 + 0.25 × 40 = 22.00, with usage
                        // "40 gal". The entry goes in at index 0 so the newest is first, the whole
                        // list is cached as a copy, and the field is cleared.
                        Button(onClick = {
                            val used = usage.value.trim().toDoubleOrNull()
                            if (used == null || used < 0) {
                                mAct.displayToast("Please enter the water used.")
                                return@Button
                            }
                            val total = (rate.baseCharge ?: 0.0) + (rate.ratePerUnit ?: 0.0) * used
                            entries.add(0, Entry(rate.title ?: types[selected.intValue], rate.unit?.let { "Per $it" }, "${usage.value.trim()} ${rate.unit ?: ""}".trim(),
                                "%.2f".format(total), DateFormat.getDateInstance().format(Date())))
                            coordinator.cache("WaterCalc", cacheName, ArrayList(entries))
                            usage.value = ""
                        }) { Text("Calculate") }
                        // Edit mode shows a Delete button beside each card and is passed into
                        // every card.
                        TextButton(onClick = { editFlag.value = !editFlag.value }) { Text(if (editFlag.value) "Done" else "Edit") }
                    }
                    // One row per calculation, in list order, newest first.
                    entries.toList().forEach { entry ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                DynamicWaterCalcCard(editFlag.value, entry.title, entry.subtitle, entry.usage, entry.total, entry.date)
                            }
                            if (editFlag.value)
                                // remove deletes the first entry equal to this one; Entry is a
                                // data class, so of two identical entries the first goes. The
                                // cache is then rewritten with what is left.
                                TextButton(onClick = { entries.remove(entry); coordinator.cache("WaterCalc", cacheName, ArrayList(entries)) }) { Text("Delete") }
                        }
                    }
                }
            }
        }
    }
}
