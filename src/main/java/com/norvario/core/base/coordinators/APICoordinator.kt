/*
 * Sends the app's network requests in two ways: a Retrofit interface built by createAPI and
 * decoded with Moshi, and Apache-style HttpGet/HttpPost calls that all go through request. The
 * POST, GET and submitFeedback helpers build a request, pass it to request, and turn the
 * HttpResponse into a string, or a status line and string, for a ReturnDelegate; a failure reaches
 * the delegate as null. Signed calls add appID, a hex HMAC hash and the epoch seconds from
 * getHashAndTime, so createInstance must set the credentials before any of them run. One shared
 * instance holds the activity, credentials and a mutable lat/lon pair.
 */
package com.norvario.core.base.coordinators

import kotlinx.coroutines.CancellationException
import android.os.Build
import android.util.Log
import android.util.Pair
import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag
import com.norvario.core.R
import com.norvario.core.error.OCVLog
import com.norvario.core.features.dynamic_water_calculator.WaterCalcFeed
import com.norvario.core.features.file_gallery.FileGalleryItem
import com.norvario.core.features.local_event_log.LocalEventLogFeed
import com.norvario.core.features.location_notification.LocationNotificationFeed
import com.norvario.core.features.onboarding_popup.StaticOnboardingPopupFeed
import com.norvario.core.features.push_3.Push3Handler
import com.norvario.core.features.word_game.WordGameFeed
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.AdsFeed
import com.norvario.core.models.AudioVideoPlaylistFeed
import com.norvario.core.models.BlogItem
import com.norvario.core.models.BoothTrackerFeed
import com.norvario.core.models.ChecklistFeed
import com.norvario.core.models.ContactsFeed
import com.norvario.core.models.DynamicAssetTrackerFeed
import com.norvario.core.models.EmergencyInfoFeed
import com.norvario.core.models.GalleryFeed
import com.norvario.core.models.GoogleFormFeed
import com.norvario.core.models.InmateRegistrationLanguageFeed
import com.norvario.core.models.MapV3Point
import com.norvario.core.models.MapV4Feed
import com.norvario.core.models.MedicationCalculatorFeed
import com.norvario.core.models.NarcanFeed
import com.norvario.core.models.OffenderWatchFeed
import com.norvario.core.models.PreparednessFeed
import com.norvario.core.models.Reminder
import com.norvario.core.models.SocialMediaComboFeed
import com.norvario.core.models.SubmenuSocialMediaFeed
import com.norvario.core.models.SubmenuTemplate
import com.norvario.core.models.WellnessCheckFeed
import com.norvario.core.models.static_form.FormFeed
import com.norvario.core.transactions.ReturnDelegate
import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.msebera.android.httpclient.HttpResponse
import cz.msebera.android.httpclient.StatusLine
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity
import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.client.methods.HttpPost
import cz.msebera.android.httpclient.client.methods.HttpRequestBase
import cz.msebera.android.httpclient.client.utils.URIBuilder
import cz.msebera.android.httpclient.entity.StringEntity
import cz.msebera.android.httpclient.impl.client.HttpClients
import cz.msebera.android.httpclient.message.BasicNameValuePair
import cz.msebera.android.httpclient.util.EntityUtils
import io.reactivex.Observable
import org.apache.commons.codec.binary.Hex
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Only createInstance can build this class, and it keeps one object in the companion; the activity
 * is used for package info, string resources, the device token and posting back to the UI thread.
 */
class APICoordinator private constructor(val activity: ManifestActivity) {
    /**
     * Readable from outside but written only by createInstance; it is signed into every hash and
     * becomes the last path segment of GET URLs unless an override is given.
     */
    var appID: String = ""
        private set
    /**
     * Read only by getHashAndTime as the HMAC key; it never goes into a URL or body.
     */
    private var appSecret: String = ""
    var lat: Double = 33.6143
    var lon: Double = -85.835

    /**
     * Retrofit fills each {endpoint} from the argument; some routes add a public/ prefix to the
     * base URL given to createAPI and others use the endpoint as is. The suspend methods are meant
     * to be wrapped in orNull, while the Observable ones leave errors to the subscriber.
     */
    interface API {
        @GET("public/{endpoint}")
        fun getPage(@Path("endpoint") endpoint: String) : Observable<Internal<BlogItem>>

        @GET("public/{endpoint}")
        fun getMapFeed(@Path("endpoint") endpoint: String) : Observable<Internal<MapV4Feed>>

        @GET("public/{endpoint}")
        fun getMapV3Feed(@Path("endpoint") endpoint: String) : Observable<List<MapV3Point>>

        @GET("public/{endpoint}")
        fun getPreparednessFeed(@Path("endpoint") endpoint: String) : Observable<Internal<PreparednessFeed>>

        @GET("public/{endpoint}")
        fun getEmergencyInfoFeed(@Path("endpoint") endpoint: String) : Observable<Internal<EmergencyInfoFeed>>

        @GET("public/{endpoint}")
        fun getConferenceBoothFeed(@Path("endpoint") endpoint: String) : Observable<Internal<BoothTrackerFeed>>

        @GET("{endpoint}")
        suspend fun getLocalEventLogFeed(@Path("endpoint") endpoint: String, @Header("x-api-key") xAPIKey : String) : Internal<LocalEventLogFeed>

        @GET("{endpoint}")
        suspend fun getWordGame(@Path("endpoint") endpoint: String) : Internal<WordGameFeed>

        @GET("{endpoint}")
        fun getSexOffenderFeed(@Path("endpoint") endpoint: String) : Observable<OffenderWatchFeed>

        @GET("public/{endpoint}")
        fun getGoogleFormFeed(@Path("endpoint") endpoint: String) : Observable<Internal<GoogleFormFeed>>

        @GET("public/{endpoint}")
        fun getNarcanFeed(@Path("endpoint") endpoint: String) : Observable<Internal<NarcanFeed>>

        @GET("public/{endpoint}")
        fun getAdsFeed(@Path("endpoint") endpoint: String) : Observable<Internal<AdsFeed>>

        @GET("{endpoint}")
        fun getStaticOnboardingFeed(@Path("endpoint") endpoint: String) : Observable<Internal<StaticOnboardingPopupFeed>>

        @GET("{endpoint}")
        suspend fun getWaterCalcFeed(@Path("endpoint") endpoint: String) : Internal<WaterCalcFeed>

        @GET("{endpoint}")
        suspend fun getDynamicAssetTracker(@Path("endpoint") endpoint: String, @Header("xApiKey") xAPIKey : String) : Internal<DynamicAssetTrackerFeed>

        @GET("public/{endpoint}")
        fun getChecklistFeed(@Path("endpoint") endpoint: String) : Observable<Internal<ChecklistFeed>>

        @GET("{endpoint}")
        suspend fun getPDFFeed(@Path("endpoint") endpoint: String) : Internal<List<FileGalleryItem>>

        @GET("{endpoint}")
        fun getContactsFeed(@Path("endpoint") endpoint: String) : Observable<ContactsFeed>

        @GET("{endpoint}")
        suspend fun getForm(@Path("endpoint") endpoint: String) : FormFeed

        @GET("public/{endpoint}")
        fun getWellnessCheckFeed(@Path("endpoint") endpoint: String) : Observable<Internal<WellnessCheckFeed>>

        @GET("{endpoint}")
        suspend fun getSingleContactFeed(@Path("endpoint") endpoint: String, @Header("xApiKey") xAPIKey: String) : ContactsFeed

        @GET("{endpoint}")
        fun getSubmenuTemplateFeed(@Path("endpoint") endpoint: String) : Observable<Internal<SubmenuTemplate>>

        @GET("{endpoint}")
        suspend fun getAudioVideoPlaylistFeed(@Path("endpoint") endpoint: String) : Internal<AudioVideoPlaylistFeed>

        @GET("{endpoint}")
        suspend fun getFlashCardFeed(@Path("endpoint") endpoint: String) : ContactsFeed

        @GET("public/{endpoint}")
        fun getSubmenuSocialMediaFeed(@Path("endpoint") endpoint: String) : Observable<Internal<SubmenuSocialMediaFeed>>

        @GET("public/{endpoint}")
        fun getSocialMediaFeed(@Path("endpoint") endpoint: String) : Observable<Internal<SocialMediaComboFeed>>

        @GET("{endpoint}")
        fun getInmateRegistrationLanguage(@Path("endpoint") endpoint: String) : Observable<InmateRegistrationLanguageFeed>

        @GET("public/{endpoint}")
        fun getRemindersFeed(@Path("endpoint") endpoint: String) : Observable<Internal<Reminder>>

        @GET("public/{endpoint}")
        fun getGalleryFeed(@Path("endpoint") endpoint: String) : Observable<GalleryFeed>

        @GET("{endpoint}")
        suspend fun getMedicationCalculator(@Path("endpoint") endpoint: String, @Header("xApiKey") xAPIKey : String) : Internal<MedicationCalculatorFeed>

        @GET("{endpoint}")
        suspend fun getPublicLocationsFeed(@Path("endpoint") endpoint: String) : Internal<LocationNotificationFeed>
    }

    /**
     * Unwraps responses whose payload sits under a top-level "data" key, so a body shaped like
     * {"data": {...}} decodes to Internal(data = ...); methods returning a bare type such as a
     * List or FormFeed expect the body without that wrapper.
     */
    data class Internal<T>(
        @Json(name = "data") val data: T
    )

    // Hex HMAC-SHA256 of the current epoch seconds plus the app ID, keyed with the app secret
    fun getHashAndTime() : Pair<String, Long> {
        try {
            // Whole seconds, so two calls in the same second sign the same text; with time 1000
            // and appID "abc" the signed text is "1000abc".
            val time = System.currentTimeMillis() / 1000
            val sig = time.toString() + appID
            val secretKey = SecretKeySpec(appSecret.toByteArray(), "HmacSHA256")
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(secretKey)
            val digest = Hex().encode(mac.doFinal(sig.toByteArray()))
            // The time goes back with the hash so the caller sends the exact seconds value that
            // was signed, not a second reading of the clock.
            return Pair(String(digest, Charset.defaultCharset()), time)
        } catch (e: Exception) {
            // Any failure of key setup or the Mac is rethrown unchecked, so callers such as POST
            // and submitFeedback stop before building a request.
            throw RuntimeException(e)
        }
    }

    /**
     * Every HttpGet and HttpPost helper here ends in this method; result is called with the
     * response while it is still open, or with null when the request finally fails, so a handler
     * must read the body inside the callback.
     */
    fun request(request: HttpRequestBase, result: (HttpResponse?) -> Unit) {
        Bugsnag.leaveBreadcrumb("HTTP REQUEST",
            mapOf<String, Any>("request" to request.toString()),
            BreadcrumbType.REQUEST)
        Log.d("HTTP REQUEST", request.toString())
        // The whole exchange, retries included, runs inside the block given to runAsync, and
        // nothing is returned to the caller; all output goes through result.
        NetworkCoordinator.getInstance().runAsync(null, {
            try {
                NetworkCoordinator.getInstance().retryWithExponentialBackoff({
                    // A new default client is created on each attempt and the same request object
                    // is executed again.
                    val response = HttpClients.createDefault().execute(request)
                    Log.d("HTTP RESPONSE", response.statusLine.toString())
                    Bugsnag.leaveBreadcrumb("HTTP RESPONSE",
                        mapOf<String, Any>("status" to response.statusLine.statusCode,
                            "reason" to response.statusLine.reasonPhrase,
                            "request" to request.toString()),
                        BreadcrumbType.REQUEST)
                    // Rate limits and server errors are thrown so the request is retried
                    if (response.statusLine.statusCode == 429 || response.statusLine.statusCode >= 500) {
                        // For example a 503 or 429 throws here and never reaches result, while a
                        // 404 or 401 passes through and is handed to result like a success, so
                        // callers that care must inspect the status themselves.
                        throw RuntimeException("HTTP Error: ${response.statusLine.statusCode} ${response.statusLine.reasonPhrase}")
                    }
                    // An exception from the caller's handler is caught here and not rethrown, so a
                    // bad parse is logged and reported but does not cause the request to be sent
                    // again.
                    try {
                        result(response)
                    } catch (e2: Exception) {
                        Log.e("HTTP Response Handling", e2.toString())
                        Bugsnag.notify(e2)
                    } finally {
                        // Closing after result returns means the entity can no longer be read once
                        // the callback is done.
                        response.close()
                    }
                })
            } catch (e: Exception) {
                // Whatever escapes the retry wrapper ends here: it is logged, reported to Bugsnag
                // and turned into a null result, so callers see null instead of an exception.
                Log.e("HTTP ERROR", e.toString())
                Bugsnag.notify(e)
                result(null)
            }
        }, null)
    }

    /**
     * Despite its name, header is the URL prefix: header plus route forms the address, then appID,
     * hash and time are appended as query parameters. The vars become a url-encoded form body, and
     * the delegate receives the body text decoded as UTF-8, or null on failure; the status code is
     * not checked.
     */
    fun POST(header: String, route: String, result: ReturnDelegate<String>, vararg vars: Pair<String, String>) {
        val hashAndTime = getHashAndTime()
        val post = HttpPost(header + route + "?appID=" + appID + "&hash=" + hashAndTime.first + "&time=" + hashAndTime.second)
        val nvps = vars.map { BasicNameValuePair(it.first, it.second) }
        post.entity = UrlEncodedFormEntity(nvps)
        request(post) { t ->
            if (t == null) {
                result.receive(null)
            }
            else {
                result.receive(EntityUtils.toString(t.entity, StandardCharsets.UTF_8.name()))
            }
        }
    }

    @Throws(UnsupportedEncodingException::class)
    fun POST(route: String, result: ReturnDelegate<String>, vararg vars: Pair<String, String>) {
        val post = HttpPost(route)
        val nvps = vars.map { BasicNameValuePair(it.first, it.second) }
        post.entity = UrlEncodedFormEntity(nvps)
        OCVLog.d("OCV - Information", post.entity.toString())
        request(post) { t ->
            if (t == null) {
                result.receive(null)
            }
            else {
                result.receive(EntityUtils.toString(t.entity, StandardCharsets.UTF_8.name()))
            }
        }
    }

    /**
     * Builds a flat JSON object by hand: JSONObject.quote adds quotes and escapes each key and
     * value, so [("a","1"),("b","2")] becomes {"a":"1","b":"2"} after the trailing comma is
     * dropped. Every value is sent as a JSON string.
     */
    fun POST(route: String, result: ReturnDelegate<Pair<StatusLine, String>>, header: Pair<String,String>?, vars: ArrayList<Pair<String, String>>) {
        val post = HttpPost(route)
        val body = StringBuilder("{")
        for (header in vars) {
            body.append("${JSONObject.quote(header.first)}:${JSONObject.quote(header.second)},")
        }
        body.deleteCharAt(body.length - 1)
        body.append("}")
        post.entity = StringEntity(body.toString(), StandardCharsets.UTF_8)
        // The optional header is set before Accept and Content-type; setHeader replaces a header
        // of the same name, so those two always end up as application/json.
        if (header != null) {
            post.setHeader(header.first, header.second)
        }
        post.setHeader("Accept", "application/json")
        post.setHeader("Content-type", "application/json")
        request(post) { t ->
            if (t == null) {
                result.receive(null)
            }
            else {
                // The status line is returned alongside the body so callers can tell a 4xx reply
                // from a 2xx one, since request passes both through.
                result.receive(Pair(t.statusLine, EntityUtils.toString(t.entity, StandardCharsets.UTF_8.name())))
            }
        }
    }

    /**
     * Same as the JSON overload above, but the caller supplies the finished JSON text, so nested
     * objects or non-string values can be sent.
     */
    fun POST(route: String, result: ReturnDelegate<Pair<StatusLine, String>>, header: Pair<String,String>?, bodyJson: String) {
        val post = HttpPost(route)
        post.entity = StringEntity(bodyJson, StandardCharsets.UTF_8)
        if (header != null) {
            post.setHeader(header.first, header.second)
        }
        post.setHeader("Accept", "application/json")
        post.setHeader("Content-type", "application/json")
        request(post) { t ->
            if (t == null) {
                result.receive(null)
            }
            else {
                result.receive(Pair(t.statusLine, EntityUtils.toString(t.entity, StandardCharsets.UTF_8.name())))
            }
        }
    }

    /**
     * The URL is route with the app ID glued on directly, so route must end where the ID belongs:
     * route "feeds/" with appID "42" and vars [("k","v")] gives feeds/42?k=v. URIBuilder encodes
     * the query values; the delegate gets the body text, or null.
     */
    fun GET(route: String, result: ReturnDelegate<String>, header: Pair<String, String>?, vars: ArrayList<Pair<String, String>>, appIDOverride: String? = null) {
        val b = if (appIDOverride != null) URIBuilder(route + appIDOverride) else URIBuilder(route + appID)
        for (p in vars) {
            b.addParameter(p.first, p.second)
        }
        val get = HttpGet(b.build())
        if (header != null) {
            get.setHeader(header.first, header.second)
        }
        request(get) { t ->
            if (t == null) {
                result.receive(null)
            }
            else {
                result.receive(EntityUtils.toString(t.entity, StandardCharsets.UTF_8.name()))
            }
        }
    }

    /**
     * Posts the feedback form plus device details on a background task; on a reply whose string
     * form contains "OK" it closes the current screen and shows a toast, and otherwise it shows
     * nothing.
     */
    fun submitFeedback(email: String, feedback: String, contactChecked: Boolean) {
        NetworkCoordinator.getInstance().runAsync(null, {
            val sdf = SimpleDateFormat("MM/dd/yyyy hh:mm aa", Locale.ENGLISH)
            val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            val versionName = packageInfo.versionName
            val build = packageInfo.versionCode

            // The empty strings remain if formatting the install or update time throws, since both
            // catches swallow the error.
            var installDate = ""
            var updateDate = ""
            try {
                installDate = sdf.format(packageInfo.firstInstallTime)
                try {
                    updateDate = sdf.format(packageInfo.lastUpdateTime)
                } catch (e: Exception) { }
            } catch (e: Exception) { }

            val deviceToken = Push3Handler.getDeviceToken(activity)

            val hashAndTime = getHashAndTime()
            // Signed the same way as the first POST overload, with appID, hash and time in the
            // query string.
            val post = HttpPost("https://api.myocv.com/apps/feedback?appID=$appID&hash=${hashAndTime.first}&time=${hashAndTime.second}")

            val nvps = ArrayList<BasicNameValuePair>()
            // User fields are sent under bracketed names such as formFields[Email]; key and value
            // are URL-encoded here before UrlEncodedFormEntity encodes the whole form.
            nvps.addAll(mapOf(
                "Email" to email,
                "Contact Me" to if (contactChecked) "Yes" else "No",
                "Feedback" to feedback
            ).map { BasicNameValuePair("formFields[${URLEncoder.encode(it.key, StandardCharsets.UTF_8.name())}]", URLEncoder.encode(it.value, StandardCharsets.UTF_8.name())) })
            // Device details follow the same pattern under deviceInfo[...] names; the install and
            // update strings made above are parsed back into Date objects and formatted again with
            // the same pattern.
            val extra = mapOf(
                "App Name" to activity.getString(R.string.app_name),
                "Version Number" to versionName,
                "Build Number" to "$build",
                "First Install" to sdf.format(Date(installDate)),
                "Last Update" to sdf.format(Date(updateDate)),
                "Operating System" to Build.VERSION.RELEASE,
                "Device" to Build.MANUFACTURER + " " + Build.MODEL,
                "Device Token" to deviceToken,
                "Device Locale" to Locale.ENGLISH.getDisplayName(),
                "Time Zone" to TimeZone.getDefault().getDisplayName(false, TimeZone.LONG),
                "Feature Set Version" to "5.15.4"
            ).map { BasicNameValuePair("deviceInfo[${URLEncoder.encode(it.key, StandardCharsets.UTF_8.name())}]", URLEncoder.encode(it.value, StandardCharsets.UTF_8.name())) }
            nvps.addAll(extra)
            post.entity = UrlEncodedFormEntity(nvps)

            request(post) { response ->
                try {
                    // The check relies on the response's string form, which includes its status
                    // line; a null response becomes the text "null" and never matches.
                    val code = "$response"
                    if (code.contains("OK")) {
                        // The back-stack pop and toast must run on the UI thread because this
                        // callback runs inside the background work started by request.
                        activity.runOnUiThread {
                            FragmentCoordinator.getInstance().popBackStack()
                            activity.displayToast("Feedback successfully submitted")
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }, null)
    }

    companion object {
        /**
         * Holds the single shared object; it stays null until createInstance runs.
         */
        private var instance: APICoordinator? = null
        fun createInstance(activity: ManifestActivity, appID: String, appSecret: String) {
            // Only the first call creates the object and fixes its activity; later calls just
            // replace appID and appSecret on the existing one.
            if (instance == null) instance = APICoordinator(activity)
            instance!!.appID = appID
            instance!!.appSecret = appSecret
        }

        fun getInstance() : APICoordinator {
            // Throws NullPointerException if createInstance has not been called yet.
            return instance!!
        }

        /**
         * Builds a new Retrofit client on every call; they all share the one Moshi instance below.
         */
        fun createAPI(baseUrl: String) : API {
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(MoshiConverterFactory.create(this.moshi))
                .build().create(API::class.java)
        }

        /**
         * Runs a request of an API made by createAPI. A failed one (offline, a server error, a
         * body that does not parse) gives null; a cancelled coroutine still ends.
         */
        suspend fun <T> orNull(request: suspend () -> T): T? = try {
            request()
        } catch (e: CancellationException) {
            // CancellationException is itself an Exception, so this catch has to come before the
            // general one; otherwise a cancelled coroutine would be turned into a null result and
            // keep running.
            throw e
        } catch (e: Exception) {
            null
        }

        private val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
    }
}
