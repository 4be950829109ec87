/*
 * Settings screen where the user picks temperature, speed, length and appearance units, each
 * stored through TransactionCoordinator under the "Weather" group. On inflation it stores defaults
 * once, guarded by a "Cache" marker. It then loads the four stored values, highlights the matching
 * rows, and only then attaches click listeners in build(). Each set method restyles parallel lists
 * of text and check views by one index and writes the chosen value back. Appearance clicks also
 * either switch the AppCompat night mode or set a redirect flag and ask the host activity to
 * rebuild, depending on the fragment arguments.
 */
package com.norvario.core.features.weather

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.utility.OCVArgs

class WeatherSettings : OCVFragment() {

    /**
     * The cards are resolved lazily on first access, so they must not be read before the layout is
     * inflated; build() is the first code here that touches them.
     */
    val fahrenheit by lazy{ findViewById<CardView>(R.id.weather_fahrenheit) }
    val celsius by lazy{ findViewById<CardView>(R.id.weather_celsius) }

    val mph by lazy{ findViewById<CardView>(R.id.weather_mph) }
    val kmh by lazy{ findViewById<CardView>(R.id.weather_kmh) }
    val ms by lazy{ findViewById<CardView>(R.id.weather_ms) }

    val miles by lazy{ findViewById<CardView>(R.id.weather_miles) }
    val kilometers by lazy{ findViewById<CardView>(R.id.weather_kilometers) }

    val system by lazy{ findViewById<CardView>(R.id.weather_system) }
    val light by lazy{ findViewById<CardView>(R.id.weather_light) }
    val dark by lazy{ findViewById<CardView>(R.id.weather_dark) }
    val auto by lazy{ findViewById<CardView>(R.id.weather_auto) }

    /**
     * One coordinator instance is read when the fragment is constructed and shared by every load
     * and cache call below.
     */
    private val transactionCoordinator = TransactionCoordinator.getInstance()

    override fun onViewInflated() {
        // No cache marker yet: store the default units first
        if (transactionCoordinator.load<Boolean>("Weather", "Cache") == null) {
            transactionCoordinator.cache("Weather", "Temperature", TemperatureUnits.FAHRENHEIT)
            transactionCoordinator.cache("Weather", "Speed", SpeedUnits.MPH)
            transactionCoordinator.cache("Weather", "Length", LengthUnits.MILES)
            transactionCoordinator.cache("Weather", "Appearance", AppearanceUnits.LIGHT)
            transactionCoordinator.cache("Weather", "Cache", true)
        }

        // The non-null assertions rely on the seeding above; if the marker exists but one of the
        // unit keys does not, this throws a NullPointerException.
        val temperature = transactionCoordinator.load<TemperatureUnits>("Weather", "Temperature")!!
        val speed = transactionCoordinator.load<SpeedUnits>("Weather", "Speed")!!
        val length = transactionCoordinator.load<LengthUnits>("Weather", "Length")!!
        val appearance = transactionCoordinator.load<AppearanceUnits>("Weather", "Appearance")!!

        // Each setter also caches its argument, so this step stores again the values that were
        // just loaded.
        setTemperature(temperature)
        setSpeed(speed)
        setLength(length)
        setAppearance(appearance)

        // Listeners are attached only after the stored state is shown, so no click can happen
        // before the views reflect the saved units.
        build()
    }

    fun build() {
        fahrenheit.setOnClickListener{ setTemperature(TemperatureUnits.FAHRENHEIT) }
        celsius.setOnClickListener{ setTemperature(TemperatureUnits.CELSIUS) }

        mph.setOnClickListener{ setSpeed(SpeedUnits.MPH) }
        kmh.setOnClickListener{ setSpeed(SpeedUnits.KMH) }
        ms.setOnClickListener{ setSpeed(SpeedUnits.MS) }

        miles.setOnClickListener{ setLength(LengthUnits.MILES) }
        kilometers.setOnClickListener{ setLength(LengthUnits.KILOMETERS) }

        system.setOnClickListener{ appearanceOnClick(AppearanceUnits.SYSTEM) }
        light.setOnClickListener{ appearanceOnClick(AppearanceUnits.LIGHT) }
        dark.setOnClickListener{ appearanceOnClick(AppearanceUnits.DARK) }
        auto.setOnClickListener{ appearanceOnClick(AppearanceUnits.AUTO) }
    }

    /**
     * Shared handler for the four appearance cards: the selection is always restyled and cached
     * first, then the outcome depends on the fragment arguments.
     */
    private fun appearanceOnClick(appearanceUnit: AppearanceUnits) {
        setAppearance(appearanceUnit)
        // Comparing the nullable cast with true treats a missing or null "fromSettingsFrag" value
        // as false.
        when(arguments.get("fromSettingsFrag") as Boolean? == true){
            true -> when(appearanceUnit) {
                // Each appearance value maps to one AppCompat night mode; AUTO maps to
                // MODE_NIGHT_AUTO_TIME, the time-based mode.
                AppearanceUnits.SYSTEM -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                AppearanceUnits.LIGHT -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                AppearanceUnits.DARK -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                AppearanceUnits.AUTO -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_TIME)
            }
            // In this branch the host activity must be a ManifestActivity, and "usesToolbar" must
            // hold a Boolean, because the non-nullable cast below fails on a missing value.
            false -> {
                when(arguments.get("usesToolbar") as Boolean){
                    // The flag key differs by layout: "InitialRedirect" with a toolbar,
                    // "InitialRedirectTabbar" without.
                    true -> transactionCoordinator.cache("Weather", "InitialRedirect", true)
                    false -> if (arguments.get("usesToolbar") as Boolean == false) {
                        transactionCoordinator.cache(
                            "Weather",
                            "InitialRedirectTabbar",
                            true
                        )
                    }
                }
                (mAct as ManifestActivity).rebuildWeather(appearanceUnit)
            }
        }
    }

    /**
     * List order fixes the index mapping, FAHRENHEIT to 0 and CELSIUS to 1. The text and check
     * views are looked up again on every call instead of being held in fields.
     */
    fun setTemperature(newUnit: TemperatureUnits){
        listOf(findViewById<AppCompatTextView>(R.id.weather_fahrenheit_text),
            findViewById<AppCompatTextView>(R.id.weather_celsius_text))
            .also {
                val imageViews = listOf(findViewById<ImageView>(R.id.weather_fahrenheit_check),
                    findViewById<ImageView>(R.id.weather_celsius_check))
                when(newUnit) {
                    TemperatureUnits.FAHRENHEIT -> {
                        styleTextViews(it, 0)
                        styleImageViews(imageViews, 0)
                    }
                    TemperatureUnits.CELSIUS -> {
                        styleTextViews(it, 1)
                        styleImageViews(imageViews, 1)
                    }
                }
            }
        // The value is cached after styling, so both the highlight and the stored unit match
        // newUnit when the method returns.
        transactionCoordinator.cache("Weather", "Temperature", newUnit)
    }

    /**
     * Example: KMH selects index 1, so the km/h text turns blue with the "Current selection" hint,
     * mph and m/s turn grey, and only the km/h check stays visible.
     */
    fun setSpeed(newUnit: SpeedUnits){
        listOf(findViewById<AppCompatTextView>(R.id.weather_mph_text),
            findViewById<AppCompatTextView>(R.id.weather_kmh_text),
            findViewById<AppCompatTextView>(R.id.weather_ms_text))
            .also {
                val imageViews = listOf(findViewById<ImageView>(R.id.weather_mph_check),
                    findViewById<ImageView>(R.id.weather_kmh_check),
                    findViewById<ImageView>(R.id.weather_ms_check))
                when(newUnit) {
                    SpeedUnits.MPH -> {
                        styleTextViews(it, 0)
                        styleImageViews(imageViews, 0)
                    }
                    SpeedUnits.KMH -> {
                        styleTextViews(it, 1)
                        styleImageViews(imageViews, 1)
                    }
                    SpeedUnits.MS -> {
                        styleTextViews(it, 2)
                        styleImageViews(imageViews, 2)
                    }
                }
            }
        transactionCoordinator.cache("Weather", "Speed", newUnit)
    }

    /**
     * Same pattern as setTemperature: MILES is index 0 and KILOMETERS is index 1 in both view
     * lists.
     */
    fun setLength(newUnit: LengthUnits){
        listOf(findViewById<AppCompatTextView>(R.id.weather_miles_text),
            findViewById<AppCompatTextView>(R.id.weather_kilometers_text))
            .also { it ->
                val imageViews = listOf(findViewById<ImageView>(R.id.weather_miles_check),
                    findViewById<ImageView>(R.id.weather_kilometers_check))
                when(newUnit) {
                    LengthUnits.MILES -> {
                        styleTextViews(it, 0)
                        styleImageViews(imageViews, 0)
                    }
                    LengthUnits.KILOMETERS -> {
                        styleTextViews(it, 1)
                        styleImageViews(imageViews, 1)
                    }
                }
            }
        transactionCoordinator.cache("Weather", "Length", newUnit)
    }

    /**
     * Unlike the other setters, this one also restyles a subtext row, and it does not change the
     * night mode itself; that happens only in appearanceOnClick.
     */
    fun setAppearance(newUnit: AppearanceUnits){
        listOf(findViewById<AppCompatTextView>(R.id.weather_system_text),
            findViewById<AppCompatTextView>(R.id.weather_light_text),
            findViewById<AppCompatTextView>(R.id.weather_dark_text),
            findViewById<AppCompatTextView>(R.id.weather_auto_text))
            .also {
                val subtextViews = listOf(findViewById<AppCompatTextView>(R.id.weather_system_subtext),
                    findViewById<AppCompatTextView>(R.id.weather_light_subtext),
                    findViewById<AppCompatTextView>(R.id.weather_dark_subtext),
                    findViewById<AppCompatTextView>(R.id.weather_auto_subtext))
                val imageViews = listOf(findViewById<ImageView>(R.id.weather_system_check),
                    findViewById<ImageView>(R.id.weather_light_check),
                    findViewById<ImageView>(R.id.weather_dark_check),
                    findViewById<ImageView>(R.id.weather_auto_check))
                // Here the value is cached before the views are styled, while the other setters
                // cache after styling.
                transactionCoordinator.cache("Weather", "Appearance", newUnit)
                when(newUnit) {
                    AppearanceUnits.SYSTEM -> {
                        styleTextViews(it, 0)
                        styleTextViews(subtextViews, 0)
                        styleImageViews(imageViews, 0)
                    }
                    AppearanceUnits.LIGHT -> {
                        styleTextViews(it, 1)
                        styleTextViews(subtextViews, 1)
                        styleImageViews(imageViews, 1)
                    }
                    AppearanceUnits.DARK -> {
                        styleTextViews(it, 2)
                        styleTextViews(subtextViews, 2)
                        styleImageViews(imageViews, 2)
                    }
                    AppearanceUnits.AUTO -> {
                        styleTextViews(it, 3)
                        styleTextViews(subtextViews, 3)
                        styleImageViews(imageViews, 3)
                    }
                }
            }
    }

    /**
     * The parameter holds the index of the selected view, not an excluded one. It must be within 0
     * until textViews.size, or the lookup throws IndexOutOfBoundsException. The selected view gets
     * the blue colour and hint, and every other view gets the resource colour and an empty hint.
     */
    fun styleTextViews(textViews: List<AppCompatTextView>, exclusion: Int) {
        for(i in textViews){
            // Views are compared with equals, which for views is identity, so exactly one entry
            // matches the view at that index.
            if(textViews[exclusion] != i) {
                i.setTextColor(mAct.resources.getColor(R.color.weather_light_text))
                i.hint = ""
            }else{
                i.setTextColor(Color.parseColor("#4D89F6"))
                i.hint = "Current selection"
            }
        }
    }

    /**
     * Shows only the check at the given index. INVISIBLE keeps the other checks' layout space, so
     * rows do not shift when the selection changes.
     */
    fun styleImageViews(imageViews: List<ImageView>, exclusion: Int){
        for(i in imageViews){
            if(imageViews[exclusion] != i){
                i.visibility = View.INVISIBLE
            }else{
                i.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Supplies the layout for this screen by setting the inherited layoutID field.
     */
    override fun setLayoutID() {
        layoutID = R.layout.weather_settings_frag
    }

    /**
     * Left empty because each card gets its own listener in build().
     */
    override fun onClick(v: View?) {
    }

    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         */
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity) : BaseFragment {
            // The coordinator activity is attached to the new fragment, and the OCVArgs are stored
            // as a Serializable under the "args" key in its arguments bundle.
            val fragment = WeatherSettings()
            fragment.setCoordinatorAct(activity)
            val argumentBundle = Bundle()
            argumentBundle.putSerializable("args", args)
            fragment.setArguments(argumentBundle)
            return fragment
        }

    }
}
