/*
 * Bridges Android's CountDownTimer to Compose state: each 1000 ms tick writes the whole seconds
 * left, truncated from milliseconds, and finishing sets the completion flag the clock reads.
 */
package unnamed

import android.os.CountDownTimer
import androidx.compose.runtime.MutableState
import java.util.concurrent.TimeUnit

internal class TimerWidgetCountDownTimer(
    private val timeInSeconds: MutableState<Long>,
    private val countdownCompleted: MutableState<Boolean>,
    millisInFuture: Long
) : CountDownTimer(millisInFuture, 1000) {

    override fun onTick(millisUntilFinished: Long) {
        timeInSeconds.value =
            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
    }

    override fun onFinish() {
        countdownCompleted.value = true
    }
}
