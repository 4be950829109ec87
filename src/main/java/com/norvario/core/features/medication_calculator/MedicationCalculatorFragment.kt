/*
 * Shows a weight-based medication dosage calculator as a Compose screen hosted inside a fragment.
 * onCreateView builds a ComposeView, gets a MedicationCalculatorViewModel keyed by the "url"
 * argument, collects its medCalcFeed, and draws nothing until the feed's medicine list is
 * non-null. MedCalcScreen stacks a weight-entry card above a scrolling list of per-medicine
 * results. The card writes typed text into the view model's weightText and hands weightPager to
 * HPager with the labels Lbs and Kgs. Each result row asks viewModel.getResult for its figure.
 * newInstance is the construction path: it attaches the coordinator activity and puts the
 * serialized arguments into the fragment's bundle.
 */
package com.norvario.core.features.medication_calculator

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.components.BasicSpacer
import com.norvario.core.components.HPager
import com.norvario.core.models.MedicationCalculatorFeed
import com.norvario.core.models.MedicationCalculatorItem
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.keyboardAsState
import com.norvario.core.utility.OCVArgs

/**
 * The three empty overrides leave the layout-ID, view-inflated and click hooks unused, because the
 * whole view comes from the ComposeView returned by onCreateView.
 */
class MedicationCalculatorFragment : OCVFragment() {
    override fun setLayoutID() {}
    override fun onViewInflated() {}
    override fun onClick(v: View) {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): ComposeView {
        return ComposeView(requireContext()).apply {
            // Ties disposal of the composition to the destruction of the view tree's lifecycle
            // owner, so the composition follows the fragment's view lifecycle rather than window
            // attachment.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // Keying by the url argument gives each distinct url its own ViewModel instance in
                // the store. The factory lambda runs only when no instance exists yet for that
                // key, so later recompositions reuse the same view model.
                val viewModel = viewModel<MedicationCalculatorViewModel>(
                    key = arguments["url"] as String,
                    factory = viewModelProviderFactoryOf {
                        MedicationCalculatorViewModel(
                            mAct,
                            this@MedicationCalculatorFragment.arguments
                        )
                    }
                )
                // collectAsState makes this content block recompose on every new medCalcFeed
                // emission.
                val medCalcFeed by viewModel.medCalcFeed.collectAsState()
                // Returning early while medicines is null leaves the screen empty. This guard is
                // what the non-null assertion in PatientResults depends on, so it must stay ahead
                // of the MedCalcScreen call.
                if (medCalcFeed.medicines == null)
                    return@setContent
                MedCalcScreen(viewModel, medCalcFeed)
            }
        }
    }

    @Composable
    fun MedCalcScreen(
        viewModel: MedicationCalculatorViewModel,
        feed: MedicationCalculatorFeed
    ) {
        val focusManager = LocalFocusManager.current
        // Lets content draw behind the system bars. It sits inside a composable, so it runs again
        // on each recomposition of MedCalcScreen.
        WindowCompat.setDecorFitsSystemWindows(mAct.window, false)
        val isKeyboardOpen by keyboardAsState()
        // Drop focus from the weight field once the keyboard is dismissed
        LaunchedEffect(isKeyboardOpen) {
            // The effect also runs once on first composition, so focus is cleared at start
            // whenever the keyboard reports closed.
            if (!isKeyboardOpen)
                focusManager.clearFocus()
        }

        Column(
            Modifier
                .background(Color(android.graphics.Color.parseColor("#EEEEEE")))
                .fillMaxSize()
        ) {
            // The weight card comes first and is not scrolled. Only the results column below it
            // scrolls, so the weight input stays visible above the list.
            PatientWeightCard(viewModel, focusManager)
            PatientResults(feed, viewModel)
        }
    }

    @Composable
    fun PatientWeightCard(
        viewModel: MedicationCalculatorViewModel,
        focusManager: FocusManager
    ) {
        Column(
            Modifier
                .padding(12.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color(android.graphics.Color.parseColor("#FFFFFF")))
                .padding(10.dp)
        ) {
            Text(
                "Patient Weight",
                modifier = Modifier
                    .padding(start = 12.dp, top = 0.dp, end = 4.dp, bottom = 4.dp)
                    .align(Alignment.Start),
                color = Color(android.graphics.Color.parseColor("#1A1A1A")),
                fontSize = 12.sp
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .border(2.dp, Color.Black, RoundedCornerShape(16.dp))
                    .padding(horizontal = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painterResource(R.drawable.profile),
                    contentDescription = "Patient Weight",
                    modifier = Modifier.size(40.dp),
                    colorFilter = ColorFilter.tint(Color.LightGray)
                )
                // The field reads weightText.value and writes every edit straight back. No parsing
                // or validation happens here, so partial or empty input reaches the view model as
                // typed. The Done action clears focus, which also ends the keyboard-open state
                // watched above.
                TextField(
                    viewModel.weightText.value,
                    { s -> viewModel.weightText.value = s },
                    modifier = Modifier
                        .padding(end = 6.dp, bottom = 6.dp),
                    textStyle = TextStyle(fontSize = 16.sp),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White,
                        disabledContainerColor = Color.White,
                    )
                )
            }
            BasicSpacer(size = 10)
            // The label order gives the pager's pages in order: Lbs first, then Kgs.
            HPager(viewModel.weightPager, listOf("Lbs", "Kgs"))
            BasicSpacer(size = 10)
            // Both figures are read from the view model on each recomposition, so the line
            // reflects whatever weightInKgs and weightInLbs hold at that moment.
            Text(
                "Patient weight for calculations: ${viewModel.weightInKgs} kgs or ${viewModel.weightInLbs} lbs",
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .padding(start = 6.dp, top = 6.dp, end = 6.dp),
                color = Color(android.graphics.Color.parseColor("#333333")),
                fontSize = 16.sp,
                textAlign = TextAlign.Center
            )
        }

    }

    @Composable
    fun PatientResults(
        feed: MedicationCalculatorFeed,
        viewModel: MedicationCalculatorViewModel
    ) {
        // Rows are built with forEach inside a scrolling Column rather than a lazy list, so every
        // medicine row is composed at once.
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Row(
                Modifier.background(Color.White),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "MEDICINE DOSAGE",
                    modifier = Modifier
                        .wrapContentHeight()
                        .padding(6.dp),
                    color = Color.Black,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center
                )
                // The weighted spacer takes the leftover width, pushing the CALCULATION header to
                // the right edge. This lines up with the result figures in each row below.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = "CALCULATION",
                    modifier = Modifier
                        .wrapContentHeight()
                        .padding(6.dp),
                    color = Color.Black,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center
                )
            }
            // The non-null assertion is only valid because onCreateView returns before calling
            // MedCalcScreen while medicines is null.
            feed.medicines!!.forEach {
                MedicationResult(
                    it,
                    viewModel
                )
            }
        }
    }

    @Composable
    fun MedicationResult(
        medicationItem: MedicationCalculatorItem,
        viewModel: MedicationCalculatorViewModel
    ) {
        // The result is fetched during composition, so it is recomputed whenever this row
        // recomposes. Changes in view model state are therefore shown only through recomposition.
        val result = viewModel.getResult(medicationItem)
        Row(
            modifier = Modifier
                .padding(8.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color(android.graphics.Color.parseColor("#FFFFFF")))
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The text column takes 60% of the row's available width. The weighted spacer and the
            // result text share what remains, which keeps the result pinned to the right.
            Column(modifier = Modifier.fillMaxWidth(0.6f)) {
                Text(medicationItem.title, fontSize = 16.sp)
                // Subtitle and description are optional: a null value simply omits that line, and
                // the row shrinks accordingly.
                medicationItem.subtitle?.let {
                    Text(
                        text = it,
                        modifier = Modifier.padding(vertical = 2.dp),
                        fontSize = 16.sp
                    )
                }
                medicationItem.description?.let {
                    Text(
                        text = it,
                        modifier = Modifier.padding(vertical = 2.dp),
                        fontSize = 16.sp
                    )
                }
                // For example, dosagePerKG 5 with measurement "mg" renders as "Dosage: 5 mg/kg".
                Text("Dosage: ${medicationItem.dosagePerKG} ${medicationItem.measurement}/kg", fontSize = 16.sp)
            }
            Spacer(modifier = Modifier.weight(1f))
            // Shows the computed result followed by the same measurement unit, without the per-kg
            // suffix.
            Text(
                text = "$result ${medicationItem.measurement}",
                modifier = Modifier
                    .wrapContentHeight(),
                color = Color(android.graphics.Color.parseColor("#000000")),
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Right
            )
        }
    }

    companion object {
        /**
         * JvmStatic exposes newInstance as a static method, so Java callers can invoke it on the
         * class without going through Companion.
         */
        @kotlin.jvm.JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment: BaseFragment = MedicationCalculatorFragment()
            // The coordinator activity is attached before arguments are set and the fragment is
            // returned, so it is in place before any lifecycle callback can run.
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            // The arguments are stored under the "args" key. putSerializable only compiles because
            // OCVArgs is passed as a Serializable.
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
