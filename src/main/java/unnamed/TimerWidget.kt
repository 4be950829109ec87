/*
 * Shows a countdown to an event date as Compose content inside a fragment. onCreateView parses a
 * JSON payload from the fragment arguments into a TimerWidgetFeed. For languages other than "en"
 * it copies translated fields onto that feed, stores it in `feed`, and draws CountdownClock in a
 * box whose click runs the feed's linked manifest feature. CountdownClock converts the feed's
 * epoch-seconds date into remaining seconds and starts a TimerWidgetCountDownTimer once. That
 * timer writes the remaining seconds and the completion flag into remembered state, so each tick
 * recomposes either the formatTime text or the completion text.
 */
package unnamed

import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.components.BasicSpacer
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.utility.OCVArgs
import com.norvario.core.widget.models.TimerWidgetFeed
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit

class TimerWidget : OCVFragment() {

    /**
     * Held in Compose state so that assigning it recomposes the Box content; the click handler
     * reads it when the click happens, not when the view is built.
     */
    var feed: MutableState<TimerWidgetFeed?> = mutableStateOf(null)

    companion object {
        // Stores the args under "args", while onCreateView reads a String under "payload" from the
        // same arguments bundle.
        fun newInstance(
            args: OCVArgs,
            activity: CoordinatorActivity
        ): BaseFragment {
            return TimerWidget().also {
                it.coordinatorAct = activity
                it.setArguments(Bundle().apply {
                    putSerializable("args", args)
                })
            }
        }
    }

    /**
     * Left empty because onCreateView builds and returns its own ComposeView.
     */
    override fun setLayoutID() {}

    override fun onViewInflated() {}

    override fun onClick(v: View) {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): ComposeView {
        return ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.Default)
            setContent {
                // The cast throws if "payload" is absent or not a String, and the JSON is parsed
                // again each time this content lambda runs.
                val widgetPayload = arguments.get("payload") as String

                // mAct must be a ManifestActivity or this cast throws; languageCode chooses the
                // translation below.
                val am = mAct as ManifestActivity

                // The Kotlin reflection adapter builds the feed, malformed JSON throws from
                // fromJson, and the !! throws when the payload is the JSON literal null.
                val timerFeed = Moshi
                    .Builder()
                    .add(KotlinJsonAdapterFactory())
                    .build()
                    .adapter(TimerWidgetFeed::class.java)
                    .fromJson(widgetPayload)!!

                val language = am.languageCode

                // Copy the non-empty fields of the translation for the current language onto the feed
                if(language != "en") {
                    if(timerFeed.translationObject != null && timerFeed.translationObject!!.containsKey(language)){
                        try {
                            val obj = timerFeed.translationObject!![language]
                            // The Field objects come from the translation object's class but are
                            // written onto timerFeed, so each set succeeds only when timerFeed is
                            // an instance of that class; otherwise the exception lands in the
                            // catch below.
                            val clazz = obj?.javaClass
                            val fields = clazz?.declaredFields;
                            if (fields != null) {
                                for (f in fields) {
                                    f.isAccessible = true
                                    val value = f.get(obj)
                                    // Null values and the "translation" field are skipped, so
                                    // missing translations keep the base value.
                                    if(value != null && f.name != "translation"){
                                        if(value is String) {
                                            // Empty strings never overwrite, so a translated event
                                            // of "" keeps the base text while "Fin" replaces it;
                                            // values that are not strings are always copied.
                                            if (value != "") {
                                                f.set(timerFeed, value)
                                            }
                                        }
                                        else {
                                            f.set(timerFeed, value)
                                        }
                                    }
                                }
                            }
                        }catch (e: Exception){
                            // A reflection failure leaves whatever fields were copied before it
                            // and still shows the feed.
                            Log.e("Translation", e.message ?: "Error with translating features")
                        }
                    }
                }

                feed.value = timerFeed

                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.White)
                        .clickable {
                            // Runs only for a non-null, non-empty featureID; an ID missing from
                            // manifest.features does nothing, and a null manifest throws.
                            if (feed.value?.featureID.isNullOrEmpty().not()) {
                                val manifestActivity = mAct as ManifestActivity
                                val manifest = manifestActivity.manifest!!

                                manifest
                                    .features[feed.value!!.featureID]
                                    ?.let { feature ->
                                        ManifestActionRunner
                                            .getInstance()
                                            .runFeature(
                                                manifest,
                                                feature
                                            )
                                    }
                            }
                        },
                    contentAlignment = Alignment.TopStart
                ) {
                    feed.value?.let {
                        CountdownClock(it)
                    }
                }
            }
        }
    }

    @Composable
    fun CountdownClock(
        feed: TimerWidgetFeed
    ) {

        val endTime = epochSecondsToLocalDateTime(feed.date)

        // remember computes the remaining seconds once, on first composition, so later
        // recompositions do not reset the countdown.
        val timeInSeconds = remember {
            mutableStateOf(calculateTimeUntil(endTime))
        }
        val countdownTimer: MutableState<CountDownTimer?> = remember {
            mutableStateOf(null)
        }
        val yearsDisplayed: MutableState<Boolean> = remember {
            mutableStateOf(true)
        }

        val countdownCompleted = remember {
            mutableStateOf(false)
        }

        // Starts once per entry into composition with seconds × 1000 ms, for example 90 s becoming
        // 90000 ms; a past date gives zero or negative milliseconds, which CountDownTimer finishes
        // at start, switching to the completion text.
        LaunchedEffect(Unit) {
            countdownTimer.value = TimerWidgetCountDownTimer(
                timeInSeconds,
                countdownCompleted,
                timeInSeconds.value * 1000
            ).start()
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(5.dp)
                .background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            BasicSpacer(5)
            Text(
                text = feed.event,
                modifier = Modifier.fillMaxWidth(),
                fontSize = 18.sp,
                textAlign = TextAlign.Center
            )
            BasicSpacer(5)
            Divider(color = Color.Black, thickness = 2.dp)
            if (countdownCompleted.value) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = feed.completionText,
                        fontSize = 25.sp,
                        textAlign = TextAlign.Center
                    )
                }
            } else {

                BasicSpacer(5)

                // formatTime also sets yearsDisplayed, which the label below reads in the same
                // pass, so the label matches the format just chosen.
                Text(
                    text = formatTime(timeInSeconds.value, yearsDisplayed),
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 35.sp,
                    textAlign = TextAlign.Center
                )

                BasicSpacer(5)

                Text(
                    text = if (yearsDisplayed.value) "Years:Days        Hours:Minutes:Seconds" else "Days        Hours:Minutes:Seconds",
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center
                )

                // Cancels the timer when this running branch leaves composition, including when
                // completion swaps it for the completion text.
                DisposableEffect(Unit) {
                    onDispose {
                        countdownTimer.value?.cancel()
                    }
                }
            }
        }
    }

    fun calculateTimeUntil(
        endTime: LocalDateTime
    ): Long {
        val now = LocalDateTime.now()
        // Duration.seconds drops the nanosecond part, and the result is negative once endTime has
        // passed.
        val duration = Duration.between(now, endTime)
        return duration.seconds
    }

    private fun formatTime(
        timeInSeconds: Long,
        yearsDisplayed: MutableState<Boolean>
    ): String {

        // Years are blocks of 365 days, with leap days ignored; 34571045 s is 400 days 3:04:05,
        // giving years 1 and days 35.
        val years: Long = TimeUnit.SECONDS.toDays(timeInSeconds) / 365;
        val days = TimeUnit.SECONDS.toDays(timeInSeconds) % 365
        val hours = TimeUnit.SECONDS.toHours(timeInSeconds) % 24
        val minutes = TimeUnit.SECONDS.toMinutes(timeInSeconds) % 60
        val seconds = timeInSeconds % 60

        return if (years > 0) {
            yearsDisplayed.value = true
            // The example above formats as "1: 35" plus two spaces plus " 3:04:05", which is "1:
            // 35   3:04:05".
            String.format("%d:%3d", years, days) + "  " + String.format(
                "%2d:%02d:%02d",
                hours,
                minutes,
                seconds
            )
        } else {
            yearsDisplayed.value = false
            // Under a year, 90061 s gives "  1" plus two spaces plus " 1:01:01".
            String.format("%3d", days) + "  " + String.format("%2d:%02d:%02d", hours, minutes, seconds)
        }
    }

    private fun epochSecondsToLocalDateTime(epochSeconds: Long): LocalDateTime {
        // Reads the epoch seconds as an instant and shows it in the device's default time zone.
        return LocalDateTime.ofInstant(
            Instant.ofEpochSecond(epochSeconds),
            ZoneId.systemDefault()
        )
    }

}
