package com.norvario.core.base.coordinators

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A small AsyncTask replacement: execute runs onPreExecute on the calling thread, doInBackground
 * on a background thread of a shared pool, and then onPostExecute with its result on the main
 * thread.
 */
abstract class AsyncTaskExecutorService<P, Pr, R> {

    open fun onPreExecute() {}

    abstract fun doInBackground(params: P): R

    open fun onPostExecute(result: R) {}

    @Suppress("UNCHECKED_CAST")
    fun execute(params: P? = null) {
        onPreExecute()
        executor.execute {
            val result = doInBackground(params as P)
            Handler(Looper.getMainLooper()).post { onPostExecute(result) }
        }
    }

    companion object {
        // Tasks may block (network retries sleep between tries), so each gets its own thread
        private val executor: ExecutorService = Executors.newCachedThreadPool()
    }
}
