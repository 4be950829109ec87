/*
 * A ViewModel that starts a feed request in its scope as soon as it is built and publishes the
 * result through a StateFlow, while Compose state holds the weight field and the unit tab. The
 * unit conversions are computed properties read on demand, so they follow the current text and
 * tab, and getResult builds on weightInKgs. A failed request is logged and toasted, and the empty
 * feed stays in place.
 */
package com.norvario.core.features.medication_calculator

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.models.MedicationCalculatorFeed
import com.norvario.core.models.MedicationCalculatorItem
import com.norvario.core.utility.OCVArgs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.math.roundToLong

/**
 * Loads the medication calculator feed named by the "url" argument once on creation, and holds
 * the patient weight the user types with its unit.
 */
class MedicationCalculatorViewModel(mAct: CoordinatorActivity, arguments: OCVArgs) : ViewModel() {

    // Starts without medicines, so the screen draws nothing until the feed has arrived.
    private val _medCalcFeed = MutableStateFlow(MedicationCalculatorFeed(null))
    val medCalcFeed: StateFlow<MedicationCalculatorFeed> get() = _medCalcFeed

    /** The weight as typed; text that is not a number counts as 0. */
    val weightText: MutableState<String> = mutableStateOf("")

    /** The unit of the typed weight: tab 0 is pounds, tab 1 kilograms. */
    val weightPager: MutableIntState = mutableIntStateOf(0)

    /** The typed weight in kilograms, rounded to two decimals. */
    val weightInKgs: Double
        get() {
            // Surrounding spaces are trimmed first, so " 150 " parses, while "abc" or an empty
            // field gives 0.0.
            val weight = weightText.value.trim().toDoubleOrNull() ?: 0.0
            // In pounds, 150 becomes 150 / 2.20462 = 68.039..., rounded to 68.04.
            return round2(if (weightPager.intValue == 0) weight / LBS_PER_KG else weight)
        }

    /** The typed weight in pounds, rounded to two decimals. */
    val weightInLbs: Double
        get() {
            val weight = weightText.value.trim().toDoubleOrNull() ?: 0.0
            // In kilograms, 50 becomes 50 * 2.20462 = 110.231, rounded to 110.23.
            return round2(if (weightPager.intValue == 0) weight else weight * LBS_PER_KG)
        }

    init {
        // The "url" argument must be present as a String; it is read before the coroutine starts,
        // outside its try block.
        val feedURL = arguments["url"] as String
        val apiKey = mAct.getString(R.string.aws_api_key)
        viewModelScope.launch {
            try {
                // The URL is split into the API base (up to the last '/') and the endpoint after it
                val api = APICoordinator.createAPI(feedURL.substring(0, feedURL.lastIndexOf('/') + 1))
                val response = api.getMedicationCalculator(feedURL.substring(feedURL.lastIndexOf('/') + 1), apiKey)
                _medCalcFeed.value = response.data
            } catch (e: Exception) {
                OCVLog.e("OCV - Medication Calculator", "Feed request failed: ${e.message}")
                mAct.displayToast("The medication calculator could not be loaded")
            }
        }
    }

    /**
     * The dose of [item] for the patient's weight: its dosage per kilogram times the weight in
     * kilograms, capped at its maximum dosage when it has one, rounded to two decimals.
     */
    fun getResult(item: MedicationCalculatorItem): Double {
        // The weight is already rounded to two decimals here. For example, 0.1 per kg at 150 lb
        // gives 0.1 * 68.04 = 6.804, returned as 6.8; with a maxDosage of 5 the result is 5.0.
        val dose = item.dosagePerKG * weightInKgs
        val max = item.maxDosage
        return round2(if (max != null && dose > max) max else dose)
    }

    /**
     * Scales to hundredths, rounds to the nearest whole number and scales back, so 68.0389 becomes
     * 6804 / 100.0 = 68.04.
     */
    private fun round2(value: Double): Double = (value * 100).roundToLong() / 100.0

    companion object {
        private const val LBS_PER_KG = 2.20462
    }
}
