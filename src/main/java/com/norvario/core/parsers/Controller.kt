package com.norvario.core.parsers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.models.AnyBlogExtraMoshiAdapter
import com.norvario.core.models.ColorAdapter
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.StringArrayListMoshiAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.util.Date
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * This abstract class gives some depending and functionality for derived classes
 *
 * @param mAct The class that implements the [CoordinatorActivity]
 * @param T The class type of the result from the download
 */
abstract class Controller<T> (val mAct: CoordinatorActivity) {
        /**
         * This provides Moshi for parsing all the JSON feed data
         * @see Moshi
         */
        protected val moshi : Moshi
            get() = Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .add(Date::class.java, Rfc3339DateJsonAdapter())
                    .add(ColorAdapter())
                    .add(AnyBlogExtraMoshiAdapter())
                    .add(StringArrayListMoshiAdapter())
                    .build()

    /**
     * This tells if user is connected to the internet
     *
     * @return True if connected
     */
        protected fun hasConnection(): Boolean {
                // Asks the Android connectivity service for the currently active network.
                val cm = mAct.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfo: NetworkInfo? = cm.activeNetworkInfo

                // No active network counts as offline.
                return networkInfo?.isConnected ?: false

            }

    /**
     * This creates the http client to use for downloading.  It will create the cache to be able to save the
     * JSON data for later retrieval if it has not changed.
     *
     * @param cacheDir The location to save the cache files
     * @return Returns and OkHttpClient
     */
        protected fun getClient(cacheDir: File): OkHttpClient {
            // A fresh client is built on every call; all clients share one cache object per
            // cacheDir, capped at 10 MB.
            return OkHttpClient.Builder()
                    .cache(sharedCache(cacheDir)) // 10 MB
                    .addInterceptor { chain ->
                        var request = chain.request()
                        // Online, responses may be reused from cache for up to 5 seconds. Offline,
                        // only cached data is served, up to a week stale (60*60*24*7 = 604800
                        // seconds); with no cached entry, OkHttp returns a 504 instead of touching
                        // the network.
                        request = if (hasConnection())
                            request.newBuilder().header("Cache-Control", "public, max-age=" + 5).build()
                        else
                            request.newBuilder().header("Cache-Control", "public, only-if-cached, max-stale=" + 60 * 60 * 24 * 7).build()
                        // The header is set on the request, so it governs cache lookup for this
                        // call only.
                        chain.proceed(request)
                    }
                    .build()
            }

    /**
     * This creates the Retrofit instance for downloading data
     *
     * @param base The base URL for the backend with http protocol and a trailing '/'
     *
     * @see Retrofit
     *
     * @return Returns The Retrofit instance
     */
        protected fun getRetrofit(base: String): Retrofit {
            // Retrofit rejects a base URL that does not end in '/', so every caller must build the
            // base accordingly.
            return Retrofit.Builder()
                    .baseUrl(base)
                    .client(getClient(mAct.cacheDir))
                    .addConverterFactory(MoshiConverterFactory.create(moshi))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                }

    /**
     * This will download the JSON data, then parse it.  Then the result will called back to the callback method
     *
     * @param feed The URL used to get the JSON data.
     * @param onResult The method that will be called once there is a result
     */
    abstract fun download(feed: String, onResult: ReturnDelegate<T> )

    private companion object {
        private val caches = HashMap<String, Cache>()

        @Synchronized
        private fun sharedCache(cacheDir: File): Cache =
                caches.getOrPut(cacheDir.absolutePath) { Cache(cacheDir, 10 * 1024 * 1024) }
    }
    }
