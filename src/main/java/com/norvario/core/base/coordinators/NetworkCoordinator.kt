/*
 * Process-wide helper for background work, bound to the first activity passed to createInstance.
 * runAsync wraps three optional delegates in an AsyncTaskExecutorService.
 * retryWithExponentialBackoff reruns a blocking delegate with growing sleeps. checkInternet reads
 * the active network, and threads registered with addThread can be interrupted together by
 * cancelThreads.
 */
package com.norvario.core.base.coordinators

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.os.NetworkOnMainThreadException
import android.util.Log
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.ThrowableDelegate
import java.util.Random
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.pow

class NetworkCoordinator private constructor(val activity: ManifestActivity){

    companion object {

        /**
         * Total tries, including the first.
         */
        const val MAX_ATTEMPTS = 3

        @SuppressLint("StaticFieldLeak")
        private var instance: NetworkCoordinator? = null

        fun createInstance(activity: ManifestActivity){
            if(instance == null){
                instance =
                    NetworkCoordinator(
                        activity
                    )
            }
        }

        fun getInstance(): NetworkCoordinator {
            return instance!!
        }
    }

    private val threads: ConcurrentLinkedQueue<Thread> = ConcurrentLinkedQueue()

    /**
     * setup runs in onPreExecute, async in doInBackground and post in onPostExecute. Null
     * delegates are skipped.
     */
    fun runAsync(setup: Delegate?, async: Delegate?, post: Delegate?){
        object: AsyncTaskExecutorService<Any?, Any?, Any?>() {
            override fun onPreExecute() {
                setup?.execute()
            }

            override fun doInBackground(params: Any?): Any? {
                async?.execute()
                return null
            }

            override fun onPostExecute(result: Any?) {
                post?.execute()
            }
        }.execute()
    }

    fun retryWithExponentialBackoff(delegate: ThrowableDelegate): Int {
        // The loop sleeps between tries, so it refuses to run on the main thread.
        if(Looper.myLooper() == Looper.getMainLooper()){
            throw NetworkOnMainThreadException()
        }
        val startTime  = System.currentTimeMillis()
        val prng = Random()
        prng.setSeed(System.currentTimeMillis())
        var numAttempts = 0
        var lastError: Exception? = null
        while (numAttempts < MAX_ATTEMPTS) {
            if(numAttempts != 0){
                Log.w("NetworkCoordinator", "There was an error. Retrying the method..")
                Log.d("NetworkCoordinator", "${System.currentTimeMillis() - startTime}ms Attempt # $numAttempts")
            }
            try {
                delegate.execute()
                break
            } catch (error: Exception) {
                Log.e("NetworkCoordinator", "Couldn't get a proper response\n$error")
                lastError = error
                // The sleep is 100·2^n plus 0–100 ms of jitter. Failures on tries 0, 1 and 2 wait
                // 100–200, 200–300 and 400–500 ms, and then the loop ends.
                val sleepTime = (100.0 * 2.0.pow(
                    numAttempts
                ) + prng.nextDouble() * 100.0).toLong()

                try {
                    Thread.sleep(sleepTime)
                } catch (e: InterruptedException) {
                    Log.e("NetworkCoordinator", "The networking thread was exited early.")
                    // Restores the interrupt flag but keeps looping, so the remaining tries still
                    // run.
                    Thread.currentThread().interrupt()
                }
            }
            numAttempts++
        }

        // break skips the increment, so the result is the number of failed tries before success: 0
        // for a first-try success and 2 for a third-try success. After three failures, the last
        // exception is wrapped and thrown.
        return if (numAttempts < MAX_ATTEMPTS) {
            numAttempts
        } else {
            throw RuntimeException(lastError)
        }
    }

    fun checkInternet(): Boolean {
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val nInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        // Only reports whether any active network exists, not whether it reaches the internet.
        return nInfo != null
    }

    fun cancelThreads() {
        // The queue's iterator tolerates removal during the loop. Threads already finished are not
        // removed and stay queued.
        for (thread in threads) {
            if (thread.isAlive) {
                thread.interrupt()
                threads.remove(thread)
            }
        }
    }

    fun addThread(thread: Thread) {
        threads.add(thread)
    }

}
