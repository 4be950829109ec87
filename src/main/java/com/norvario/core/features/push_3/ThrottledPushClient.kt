/*
 * Shares and throttles push-history requests. Callers that arrive together join one in-flight
 * fetch, and for five seconds after a fetch ends, callers get the stored result instead of
 * triggering a new request. pushHistoryJob holds the current job, and pushHistoryResult holds the
 * last successful response, starting as an empty PushHistoryGet. getPushHistory blocks its caller
 * until that job completes. Calls made inside the window receive the result fetched with the appId
 * and token of the call that started the job.
 */
package com.norvario.core.features.push_3

import android.util.Log

import com.bugsnag.android.Bugsnag
import com.norvario.OcvappsClient
import com.norvario.model.PushHistoryGet

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class ThrottledPushClient(val client: OcvappsClient) {
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * The window is measured from the end of a fetch, not from its start.
     */
    private val throttleTime = 5000L // 5 seconds
    val pushHistoryJob: AtomicReference<Job?> = AtomicReference(null)
    private val pushHistoryResult: AtomicReference<PushHistoryGet> = AtomicReference(PushHistoryGet())

    @Throws(InterruptedException::class)
    fun getPushHistory(appId: String, token: String): PushHistoryGet {
        // compareAndSet lets only one of several threads arriving together launch a fetch.
        var job = pushHistoryJob.get()
        if (job == null) {
            // The job is lazy so that a caller losing the race can cancel it before it runs.
            val newJob =
                scope.launch(start = CoroutineStart.LAZY) {
                    Log.d("PUSH_CALL", "pushHistoryGet")
                    Bugsnag.leaveBreadcrumb("ThrottledPushClient getPushHistory() pushHistoryGet")
                    try {
                        pushHistoryResult.set(client.pushHistoryGet(appId, "", token, ""))
                    }
                    catch (e:Exception) {
                        // The failure is only logged, so callers receive the previous result
                        // unchanged.
                        Log.e("Push History", "Throttled push client failed")
                    }
                    scope.launch {
                        // allows a new fetch once the throttle time has passed
                        delay(throttleTime)
                        pushHistoryJob.set(null)
                    }
                }
            if (pushHistoryJob.compareAndSet(null, newJob)) {
                newJob.start()
                job = newJob
            } else {
                newJob.cancel()
                // The fallback covers the case where the winning job has already cleared the
                // reference; joining the cancelled job then returns at once with the stored
                // result.
                job = pushHistoryJob.get() ?: newJob
            }
        }
        val current: Job = job
        // This blocks the calling thread until the job finishes.
        return runBlocking {
            current.join()
            pushHistoryResult.get()
        }
    }
}
