/*
 * Shows a downloaded form as a scrolling list of section views, collects the answers and sends
 * them to one of several endpoints. onViewInflated picks the feed (a Google form feed that
 * parseGoogleFormFeed checks first, the form argument, or a fixed ticket feed). FormParser hands
 * the first parsed Form to bind, which adds leader text, one SectionController per section, footer
 * text and an optional image picker. Every SectionController shares the data map, and onClick
 * validates it and then exports it as text, posts it as spreadsheet JSON, posts it to the ticket
 * API, or posts it URL-encoded. Saved fields are cached as a query string that bind reads back to
 * prefill the next visit. A successful submission either pops the fragment or clears the views and
 * data and runs onViewInflated again.
 */
package com.norvario.core.features.form

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.util.Pair
import android.util.TypedValue.COMPLEX_UNIT_SP
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag
import com.fasterxml.jackson.databind.ObjectMapper
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.NetworkCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.base.recycler.BaseViewHolder
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.error.OCVLog
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.Form
import com.norvario.core.models.GoogleFormFeed
import com.norvario.core.models.OCVImage
import com.norvario.core.parsers.FormParser
import com.norvario.core.parsers.GoogleFormController
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs

import cz.msebera.android.httpclient.StatusLine
import cz.msebera.android.httpclient.client.methods.HttpPost
import cz.msebera.android.httpclient.entity.StringEntity
import cz.msebera.android.httpclient.impl.client.HttpClients

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.ObjectInputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.HashMap
import java.util.Vector

/**
 * The toolbar argument decides, on every completion path, whether the fragment pops itself off the
 * back stack or resets in place for another entry.
 */
class FormFragment : OCVFragment() {
    /**
     * Picked images, shared with FormImageBinder and the picker delegate built in bind. getQuery
     * and the ticket path read them at submit time, and the success handlers clear them before a
     * reset.
     */
    val images = Vector<OCVImage>()
    /**
     * Set by parseFormFeed's delegate to the first parsed form. bind, exportResponse,
     * submitToGoogleForms and cacheResponse all force-unwrap it, so they need a successful parse
     * first.
     */
    private var form: Form? = null
    /**
     * Answers keyed by field ID. bind hands this same instance to every SectionController, so
     * resets assign a fresh HashMap before onViewInflated rebuilds the controllers.
     */
    private var data: MutableMap<String, Any> = HashMap()
    /**
     * Set only after a Google feed has passed its checks. onClick uses it to send the submission
     * to submitToGoogleForms.
     */
    private var isAGoogleForm: Boolean = false
    /**
     * Becomes true once bind reads a non-empty cache string, and makes later section builds
     * prefill from the cached pairs.
     */
    private var cached: Boolean = false
    private var scrollView: ScrollView? = null

    /**
     * One controller per form section, in section order. onClick validates them, and cacheResponse
     * and getInvalidLengthFields walk their fields.
     */
    private var sectionControllers = Vector<SectionController>()
    /**
     * Field IDs taken from form.saveUserInfo. cacheResponse stores a real value only for these IDs
     * and writes a blank for every other field.
     */
    private var savedFields = Vector<String>()
    /**
     * Subtype flags from the arguments. "localExport" turns submit into a text share, and
     * "submissionID" shows the ID popup after a successful post.
     */
    private var subtypes = arrayListOf<String>()

    /**
     * Feed returned by parseGoogleFormFeed. Its url is the form feed that gets parsed, and its
     * sheetID drives submitToGoogleForms.
     */
    private var googleData: GoogleFormFeed? = null

    /**
     * Taken from the appID argument. It replaces the app_id resource in the submit URL path, while
     * the appID query value keeps using the resource.
     */
    private var appIDOverride: String? = null

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = FormFragment()
            fragment.setCoordinatorAct(activity)
            val b = Bundle()
            b.putSerializable("args", args)
            fragment.setArguments(b)
            return fragment
        }
    }

    // MARK: Local Variables
    val sectionList by lazy {
        // Container for the leader label, section views, footer label and image block. If the
        // layout lacks it, the safe call in bind skips all of them.
        findViewById(R.id.form_sections) as LinearLayout?
    }
    private val fragmentCoordinator = FragmentCoordinator.getInstance()
    private val transactionCoordinator = TransactionCoordinator.getInstance()

    // MARK: BaseFragment Lifecycle Methods
    override fun onViewInflated() {
        // The loading state starts only in toolbar mode, and bind stops it once a form arrives.
        if(usesToolbar) {
            mAct.startLoading()
        }
        mAct.setToolbar("Form", null, true)

        // Capture subtypes
        if(this.arguments["subtypes"] != null) {
            // Replaces the default empty list. This is an unchecked cast, so a value that is not a
            // list throws here.
            subtypes = this.arguments["subtypes"] as ArrayList<String>
        }

        // A type argument of "64" selects the Google path. The form argument then names a Google
        // feed, and the form itself is parsed from that feed's url.
        val isAGForm = this.arguments["type"] as String? == "64"
        if(isAGForm){
            this.parseGoogleFormFeed {
                // Runs only after parseGoogleFormFeed has found a non-empty sheetID and url, so
                // googleData is set here.
                this.parseFormFeed(this.googleData!!.url)
                this.isAGoogleForm = true
            }
        } else {
            if(this.arguments["appID"] as String? != null) {
                // Kept for the submit URL, and recorded as a breadcrumb so crash reports show
                // which app ID the form used.
                val appID = this.arguments["appID"] as String
                this.appIDOverride = appID
                Bugsnag.leaveBreadcrumb("AppID: $appID was used for form", emptyMap(), BreadcrumbType.LOG)
            }

            // Capture the URL content.
            if (arguments != null && arguments.containsKey("form") && !subtypes.contains("")) {
                // When neither branch below matches, no feed is parsed and bind never runs for
                // this view.
                this.parseFormFeed(this.arguments["form"] as String)
            } else if (subtypes.contains("")) {
                // This fixed ticket feed pairs with the ticket POST in onClick, which is selected
                // by the same subtypes check.
                this.parseFormFeed("https://cdn.formhost.example/apps/APP_ID/public/form_ticketSystemDemo.json")
            }
        }
    }

    /**
     * Passes a feed address to FormParser. The delegate binds the first parsed form and sends a
     * null or empty result through its own error path.
     */
    private fun parseFormFeed(feed: String){
        val delegate = object : ReturnDelegate<Vector<Form>>{
            override fun receive(value: Vector<Form>?){
                if(value != null && value.isNotEmpty()){
                    // Only the first form in the vector is used; any others are dropped.
                    form = value[0]
                    bind()
                }else{
                    error("No content")
                }
            }

            override fun error(error: String){
                // The toolbar argument is cast without a null check, so it must be present
                // whenever parsing fails.
                val useToolbar = arguments["toolbar"] as Boolean
                // In toolbar mode the fragment is popped. When embedded, it stays on screen
                // without a submit button.
                if(useToolbar)
                    fragmentCoordinator.popBackStack(this@FormFragment)
                else
                    (findViewById(R.id.form_submit) as Button).visibility = View.GONE
                mAct.displaySnackbar("We were unable to get a meaningful response from the web server. Check your internet connection or try again later.", null)
            }

        }

        // Starts parsing, and the results arrive through the delegate above.
        FormParser.parse(delegate, feed)
    }

    /*
        * This function is used to show a custom popup box
        *   as a way to display to user they need to dial 9-1-1 if form is deemed an emergnecy submission
        *
        */
    @Deprecated("Deprecated in Java")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // Calls super first so the visibility hint is recorded before any alert appears.
        super.setUserVisibleHint(isVisibleToUser)
        // No alert can show until bind has set form. bind calls getUserVisibleHint itself so that
        // a form arriving later still gets its alert.
        if(isVisibleToUser && form != null) {
            // check if form has alert box info
            if(!mAct.isNullOrEmpty(form!!.alertText)) {
                // Give user option to call 911 or dismiss the alert dialog box
                if(form!!.alert911 == 0) {
                    // An alert911 of 0 gives a plain alert with the alert text. Any other value
                    // adds a call button, as below.
                    OCVDialog.createAlertDialog(mAct,form!!.alertText)
                }
                else{
                    // The lambda runs on the positive button and asks the transaction coordinator
                    // to dial the number.
                    OCVDialog.createAlertDialog(mAct,form!!.alertText, "Call 911", "Dismiss") {
                        // Call 911
                        transactionCoordinator.call("911")
                    }
                }
            }
        }

    }

    /*
        * This function is used to show a custom popup box
        *   as a way to display to user they need to dial 9-1-1 if form is deemed an emergnecy submission
        *
        */
    @Deprecated("Deprecated in Java")
    override fun getUserVisibleHint(): Boolean {
        // Shows a dialog on every call while the hint is set and a form is loaded, but only when
        // alert911 is non-zero. Blank alert text falls back to a "Notice" title with an empty
        // message.
        if(super.getUserVisibleHint() && form != null) {
            // Check form alert information variable
            if(this.form!!.alert911 != 0) {
                // Pass along information to OCVDialog
                if(!mAct.isNullOrEmpty(form!!.alertText)) {
                    // Give user option to call 911 or dismiss the alert dialog box
                    OCVDialog.createAlertDialog(mAct, form!!.alertText, "Call 911", "Dismiss") {
                        // Call 911
                        transactionCoordinator.call("911")
                    }
                }
                // If users did not provide alert text in form creation
                else {
                    // Give user option to call 911 or dismiss the alert dialog box
                    OCVDialog.createAlertDialog(mAct, "Notice", "", "Call 911", "Dismiss") {
                        // Call 911
                        transactionCoordinator.call("911")
                    }
                }
            }
        }
        // Returns the plain super value; the dialogs above are only a side effect of the call.
        return super.getUserVisibleHint()
    }

    /**
     * Builds the UI from form. It runs from parseFormFeed's delegate after each successful parse,
     * which includes every in-place reset, since resets call onViewInflated again.
     */
    private fun bind(){
        form!!.also { form ->
            val submitButton = findViewById(R.id.form_submit) as Button?
            mAct.stopLoading()

            // scrollView is force-unwrapped here and in onClick, so the layout must contain
            // scroll_view_form.
            this.scrollView = findViewById(R.id.scroll_view_form) as ScrollView?
            this.scrollView!!.isSmoothScrollingEnabled = true

            // header also becomes the toolbar title just below.
            this.header = form.title
            this.savedFields = form.saveUserInfo

            if(this.usesToolbar){
                mAct.setToolbarWithRightIcon(this.header, null)
            }

            var cache = ""
            var cachedValues = Vector<Pair<String, String>>()
            // Both parts are URL-encoded and joined with an underscore, so form id "a b" gives
            // "formCache_a+b". The file name then puts the package name and an underscore in
            // front.
            val key = URLEncoder.encode("formCache", "UTF-8") + "_" + URLEncoder.encode(form.id, "UTF-8")
            try{
                // The file holds one serialized object, and use closes both streams even when
                // reading throws.
                transactionCoordinator.activity.openFileInput("${transactionCoordinator.activity.packageName}_$key").use {
                    ObjectInputStream(it).use{ ois ->

                        val co = ois.readObject()
                        // Any object that is not a String becomes an exception, so the catch
                        // treats it like a missing file.
                        cache = co as? String
                            ?: throw ClassCastException("Expected ${String()::class}, found ${co::class}")
                    }
                }
            }catch(e: Exception){
                // A missing or unreadable cache is only logged. cache stays empty and the form
                // starts blank.
                OCVLog.d("OCV - Caching Error", "Couldn't read cache for $key")
            }
            if(!cache.isNullOrEmpty()){
                // For example, "a=x+y&b= &&" becomes [(a,"x y"),(b," ")], and cached switches on
                // prefilling for the sections built below.
                cachedValues = this.setCachedQuery(cache)
                this.cached = true
            }

            // Only active == 1 builds sections and wires submit. Any other value hides submit and
            // shows the inactive message.
            if(form.active == 1){
                sectionList?.also{ sectionList ->

                    // Create and add leader label
                    if (!mAct.isNullOrEmpty(form.leaderText)) {
                        // Create Text View Element
                        val textViewLabel = TextView(mAct)
                        // The params object is created first because the margins set just below
                        // are written into this same instance.
                        textViewLabel.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        textViewLabel.setTextSize(COMPLEX_UNIT_SP, 20F)
                        textViewLabel.background = resources.getDrawable(R.drawable.rounded_white)
                        textViewLabel.setTextColor(Color.BLACK)
                        textViewLabel.gravity = Gravity.CENTER
                        textViewLabel.setPadding(20, 20, 20, 20)
                        val leaderLayoutParams = textViewLabel.layoutParams as LinearLayout.LayoutParams
                        leaderLayoutParams.setMargins(20, 20, 20, 20)

                        // Set Text Value
                        textViewLabel.text = form.leaderText

                        // Add View
                        sectionList.addView(textViewLabel)
                    }

                    // Load Sections (a form that is bound again after a reset drops its old ones)
                    sectionControllers.clear()
                    // This index into cachedValues runs across all sections, not per section, so
                    // pairs are consumed in form order.
                    var idx = 0
                    for(section in form.sections){
                        // Instantiate SectionControllers Here
                        val sectionController: SectionController
                        // An autofill field in the arguments overrides the cache for every
                        // section, and autofillFieldValue must then also be a String.
                        if(this.arguments["formAutofillFieldID"] != null){
                            val field = this.arguments["formAutofillFieldID"] as String
                            val autofillValue = this.arguments["autofillFieldValue"] as String
                            sectionController = SectionController(mAct, section, data, Pair(field, autofillValue ))
                        }else if(this.cached){
                            var queryVals = Vector<Pair<String, String>>()
                            for(field in section.fields){
                                // A field takes the next cached pair only if its ID matches;
                                // otherwise that pair waits for a later field. For example, cached
                                // [a,b,c] with sections {a,x} and {b,c} prefills {a}, then {b,c}.
                                if(idx < cachedValues.size && field.fieldID == cachedValues[idx].first){
                                    queryVals.addElement(cachedValues[idx])
                                    idx += 1
                                }
                            }
                            // Every controller receives the same data map, which is how answers
                            // reach onClick, exportResponse and the cache.
                            sectionController = SectionController(mAct, section, data, queryVals)
                        }else
                            sectionController = SectionController(mAct, section, data)

                        // Add View
                        sectionList.addView(sectionController)

                        // Add Section Controller to Controller Array
                        sectionControllers.add(sectionController)
                    }

                    // Create and add footer label
                    if (!mAct.isNullOrEmpty(form.footerText)) {
                        // Create Text View Element
                        val textViewLabel = TextView(mAct)
                        textViewLabel.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        textViewLabel.setTextSize(COMPLEX_UNIT_SP, 20F)
                        textViewLabel.background = resources.getDrawable(R.drawable.rounded_white)
                        textViewLabel.setTextColor(Color.BLACK)
                        textViewLabel.gravity = Gravity.CENTER
                        textViewLabel.setPadding(20, 20, 20, 20)
                        val footerLayoutParams = textViewLabel.layoutParams as LinearLayout.LayoutParams
                        footerLayoutParams.setMargins(20, 20, 20, 20)

                        // Set Text Value
                        textViewLabel.text = form.footerText

                        // Add View
                        sectionList.addView(textViewLabel)
                    }

                    // The image block is added only when form.images is positive; zero or less
                    // means no picker.
                    if(form.images > 0) {
                        val view: View = LayoutInflater.from(mAct).inflate(
                            R.layout.section_image,
                            sectionList,
                            false
                        )

                        // A one-element array, so the count can be changed inside the delegate and
                        // click listener below and shared with FormImageBinder.
                        val imageCount = intArrayOf(0)

                        val imageCountView = view.findViewById<TextView>(R.id.section_images_uploaded)
                        val imageButton = view.findViewById<Button>(R.id.upload_image_form)
                        val imageRecyclerView = view.findViewById<RecyclerView>(R.id.image_list)
                        // The binder gets the same count array, the limit of 3, the count label
                        // and the images vector that the picker below fills.
                        val formImageBinder = FormImageBinder(
                            imageRecyclerView,
                            this,
                            imageCount,
                            3,
                            imageCountView,
                            mAct,
                            images,
                            R.layout.image_remove
                        )

                        /**
                         * Take image and add to images list
                         */
                        val returnDelegate = object : ReturnDelegate<OCVImage> {
                            // Adds a picked image only once. A repeat leaves the count and list
                            // unchanged, and after two picks the label reads "Images Uploaded:
                            // 2/3".
                            override fun receive(value: OCVImage) {
                                if(!images.contains(value)){
                                    imageCount[0]++
                                    val label = "Images Uploaded: " + imageCount[0] + "/" + 3
                                    images.add(value)
                                    // Load into  recycler
                                    imageRecyclerView.adapter!!
                                        .notifyDataSetChanged()
                                    imageCountView.text = label
                                }
                            }

                            // A failed pick changes nothing and only shows a snackbar.
                            override fun error(error: String) {
                                mAct.displaySnackbar("There was an error fetching the image. Try again.", null)
                            }
                        }

                        imageButton.setOnClickListener{
                            // Enforces the cap of three images: once three are counted, a tap
                            // shows a toast instead of opening the picker.
                            if(imageCount[0]<3)
                                transactionCoordinator.askForImageUploadTake(returnDelegate)
                            else
                                mAct.displayToast("You have reached the max number of images for this form.")
                        }
                        // Sets the starting label, "Images Uploaded: 0/3", before the block is
                        // added.
                        imageCountView.text = "Images Uploaded: " + imageCount[0] + "/3"
                        sectionList.addView(view)
                    }
                }

                // Enable form submission.
                this.getUserVisibleHint()
                // "localExport" renames the button, and onClick then exports instead of posting. A
                // formSubmitButtonText argument overrides either label because it is applied last.
                if (subtypes.contains("localExport"))
                    submitButton!!.text = "Export"
                if(this.arguments["formSubmitButtonText"] != null)
                    submitButton!!.text = arguments["formSubmitButtonText"] as String
                // The fragment itself is the listener, so the submit tap arrives in onClick.
                submitButton?.setOnClickListener(this)
            }else{
                // Inactive forms lose the submit button. Toolbar mode shows a dialog, and embedded
                // mode reveals the inactive_message view.
                submitButton!!.visibility = View.GONE

                if(this.usesToolbar){
                    // A message equal to either of the blank values checked here gets the built-in
                    // default text instead.
                    if(form.inactiveMessage != "" && form.inactiveMessage != " ")
                        OCVDialog.createInactiveFormDialog(mAct, form.inactiveMessage, findViewById(R.id.inactiveFormPopup), {})
                    else
                        // Current Default Message is added here
                        OCVDialog.createInactiveFormDialog(mAct, "This form is currently inactive please check back later.", findViewById(R.id.inactiveFormPopup), {})
                }
                else
                    (findViewById(R.id.inactive_message) as TextView).visibility = View.VISIBLE
            }

        }
    }

    override fun setLayoutID() {
        // The views looked up by ID throughout this fragment must exist in the layout named here.
        this.layoutID = R.layout.form_frag
    }

    /**
     * Handles the submit tap: export, or validate and then send to one of three endpoints. The
     * button is hidden and a loading view shown until a result comes back.
     */
    override fun onClick(v: View) {
        // Submit Button was Tapped
        when(v.id){
            R.id.form_submit ->{
                if (subtypes.contains("localExport")) {
                    exportResponse()
                }else{
                    // This cast is non-null, so the layout must contain form_submit_loading.
                    val loadingIcon = findViewById(R.id.form_submit_loading) as ConstraintLayout

                    // Get pop up screen view component
                    loadingIcon.visibility = View.VISIBLE
                    // Hiding the button blocks a second tap while a request runs, and the failure
                    // paths below show it again.
                    v.visibility = View.INVISIBLE
                    mAct.hideKeyboard()

                    // Check for Required Fields
                    var error = false
                    // Stops at the first section missing a required field. After each section
                    // passes, the length check scans the whole form and returns on the first
                    // overlong field.
                    for(controller in sectionControllers){
                        if(!controller.validateRequiredFields()){
                            error = true
                            break
                        }

                        if (this.getInvalidLengthFields().isNotEmpty()){
                            this.scrollView!!.smoothScrollTo(0, 0)
                            v.visibility = View.VISIBLE
                            loadingIcon.visibility = View.GONE
                            // When the list is non-empty, index 1 is "max" and indexes 0 and 2
                            // hold the title and limit, giving for example "Name must be less than
                            // 10 characters long."
                            if(this.getInvalidLengthFields().get(1).contains("max")){
                                val title = this.getInvalidLengthFields().get(0)

                                val maxLength = this.getInvalidLengthFields().get(2)

                                val message = "$title must be less than $maxLength characters long."
                                mAct.displaySnackbar(message, null)
                            }
                            // Returns before the required-field message, so the length snackbar is
                            // the only one shown.
                            return
                        }
                    }

                    // A missing required field scrolls to the top, restores the button and shows
                    // the form_error text.
                    if(error){
                        this.scrollView!!.smoothScrollTo(0, 0)
                        v.visibility = View.VISIBLE
                        loadingIcon.visibility = View.GONE
                        mAct.displaySnackbar(mAct.getString(R.string.form_error), null)
                        return
                    }

                    if(isAGoogleForm)
                        this.submitToGoogleForms()
                    else {
                        // ref keeps the fragment for the anonymous delegate below, where this
                        // would mean the delegate.
                        val ref = this

                        // This branch posts the data map to the ticket API, with images sent as
                        // separate keys.
                        if(this.subtypes.contains("")){
                            // Loop through images and append as indexed image#...
                            for((idx, image) in this.images.withIndex()){
                                // Each image with a non-empty base64 body is stored URL-encoded
                                // under image0, image1 and so on. These keys stay in data after
                                // the post.
                                if(!mAct.isNullOrEmpty(image.getB64Image(mAct))) {
                                    data["image$idx"] = URLEncoder.encode(
                                        image.getB64Image(mAct), "UTF-8"
                                    )
                                }
                            }

                            // Both delegate methods switch to the UI thread before touching views,
                            // because the result can arrive on another thread.
                            APICoordinator.getInstance().POST(
                                "https://tickets.formhost.example/dev/Submit",
                                object :
                                    ReturnDelegate<Pair<StatusLine, String>> {
                                    override fun receive(value: Pair<StatusLine, String>?) {
                                        mAct.runOnUiThread {
                                            // Shows the response body as the toast, or "Submission
                                            // Failed" when there is no value.
                                            mAct.displayToast(value?.second ?: "Submission Failed")
                                            // Toolbar mode goes back. Embedded mode clears images,
                                            // views and data and rebuilds so another ticket can be
                                            // entered.
                                            if(ref.usesToolbar)
                                                ref.mAct.onBackPressed()
                                            else{
                                                ref.images.clear()
                                                ref.sectionList!!.removeAllViews()
                                                ref.data = HashMap()
                                                ref.onViewInflated()
                                            }
                                            v.visibility = View.VISIBLE
                                            loadingIcon.visibility = View.GONE
                                        }
                                    }

                                    // On error the button comes back, and the form is rebuilt only
                                    // in embedded mode.
                                    override fun error(error: String?) {
                                        mAct.runOnUiThread {
                                            Log.e("error", error ?: "nondescript error")
                                            mAct.displayToast("Form Failed to Send due to Error: $error")
                                            v.visibility = View.VISIBLE
                                            loadingIcon.visibility = View.GONE
                                            if(!ref.usesToolbar){
                                                ref.sectionList!!.removeAllViews()
                                                ref.data = HashMap()
                                                ref.onViewInflated()
                                            }
                                        }
                                    }
                                },
                                Pair("x-api-key", mAct.resources.getString(R.string.aws_api_key) ),
                                data.map { Pair(it.key, it.value.toString()) } as ArrayList<Pair<String, String>>
                            )
                        }else{
                            // Shared by the two lambdas passed to runAsync: the request lambda
                            // appends the response lines and the completion lambda tests them.
                            val responseBuilder = StringBuilder()
                            NetworkCoordinator.getInstance().runAsync(
                                null,
                                {
                                    // The hash and time from APICoordinator go into the query
                                    // string with the session app ID.
                                    val hashAndTime = APICoordinator.getInstance().getHashAndTime()
                                    val formFile = this.arguments["form"] as String
                                    // The form ID is the text between "form_" and ".json" in the
                                    // form argument, so "apps/x/form_contact.json" gives
                                    // "contact". The argument needs "form_", or splitOne[1]
                                    // throws.
                                    val splitOne = formFile.split("form_")
                                    val splitTwo = splitOne[1].split(".json")
                                    val appID = appIDOverride ?: mAct.getString(R.string.app_id)
                                    val formID = splitTwo[0].trim()
                                    val hash = hashAndTime.first
                                    val time = hashAndTime.second
                                    val session = mAct.getString(R.string.app_id)

                                    val url =
                                        "https://api.formhost.example/forms/submit/$appID/$formID?appID=$session&hash=$hash&time=$time"
                                    try {
                                        // A POST with output enabled, whose body is
                                        // getQuery(data); building that body also refreshes the
                                        // answer cache.
                                        val connection = URL(url).openConnection() as HttpURLConnection
                                        connection.requestMethod = "POST"
                                        connection.doInput = true
                                        connection.doOutput = true

                                        val outputStream = connection.outputStream
                                        val writer = BufferedWriter(
                                            OutputStreamWriter(
                                                outputStream,
                                                "UTF-8"
                                            )
                                        )
                                        writer.write(getQuery(data))
                                        writer.flush()
                                        writer.close()
                                        outputStream.close()

                                        // Gets response in a string if needed
                                        val `in` = BufferedReader(
                                            InputStreamReader(connection.inputStream)
                                        )

                                        // Joins the response lines with no separator, which is
                                        // enough for the substring test in the completion lambda.
                                        while (true) {
                                            val line = `in`.readLine() ?: break
                                            responseBuilder.append(line)
                                        }
                                    } catch (e: java.lang.Exception) {
                                        // When the connection fails before any response is read,
                                        // the builder stays empty, so the completion check reports
                                        // failure.
                                        OCVLog.e("OCV - POST Error", e.message)
                                        Bugsnag.leaveBreadcrumb(
                                            "FormFragment - Error submitting form: ${e.message}",
                                            emptyMap(),
                                            BreadcrumbType.ERROR
                                        )
                                    }
                                },
                                {
                                    // Success means the quoted word appears anywhere in the body.
                                    // The HTTP status is not checked.
                                    if (responseBuilder.toString().contains("\"success\"")) {
                                        // With the submissionID subtype, handleSubmissionID
                                        // decides between the ID popup and a failure toast.
                                        if (subtypes.contains("submissionID"))
                                            handleSubmissionID(responseBuilder.toString())
                                        else {
                                            mAct.displayToast("Form Submitted Successfully")
                                            val useToolbar = arguments["toolbar"] as Boolean
                                            if (useToolbar) {
                                                (mAct as ManifestActivity).widgetDoNotHideToolbar =
                                                    false
                                                // The toolbar flag is cleared on the activity before
                                                // the pop, so the next screen's toolbar is not held
                                                // hidden.
                                                fragmentCoordinator.popBackStack()
                                            } else {
                                                v.visibility = View.VISIBLE
                                                loadingIcon.visibility = View.GONE
                                                // The embedded reset matches the ticket path:
                                                // images, views and data are cleared and the form is
                                                // fetched and bound again.
                                                images.clear()
                                                sectionList!!.removeAllViews()
                                                data = HashMap()
                                                onViewInflated()
                                            }
                                        }
                                    } else {
                                        // A failed submission keeps the form and its answers so
                                        // the user can retry. The breadcrumb names the form
                                        // argument.
                                        mAct.displayToast("Form Submission Unsuccessful")
                                        val formFileName = this.arguments["form"] as String
                                        Bugsnag.leaveBreadcrumb(
                                            "FormFragment - Error submitting form: $formFileName",
                                            emptyMap(),
                                            BreadcrumbType.ERROR
                                        )
                                        v.visibility = View.VISIBLE
                                        loadingIcon.visibility = View.GONE
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Splits the raw JSON on double quotes and keeps only tokens longer than one character, which
     * drops separators like ":" and "{". For example,
     * {"success":true,"submissionId":"A12","successDescription":"Thanks"} yields [success, :true,,
     * submissionId, A12, successDescription, Thanks].
     */
    private fun handleSubmissionID(response: String) {
        val array = response.split('\"')
        val array2 = arrayListOf<String>()


        for (s in array) {
            if (s.length > 1)
                array2.add(s)
        }

        // All three keys must appear as tokens. Otherwise the button is restored, the loading view
        // hidden and a failure toast shown.
        if (
            array2.contains("success") &&
            array2.contains("submissionId") &&
            array2.contains("successDescription")
        ) {
            showPopup(array2)
        }else {

            mAct.displayToast("Form Submission Unsuccessful")

            val viewBtn = findViewById<View>(R.id.form_submit)
            viewBtn.visibility = View.VISIBLE

            val viewLoading = findViewById<View>(R.id.form_submit_loading)
            viewLoading.visibility = View.GONE
        }
    }

    /**
     * Shows the description and submission ID in a dialog. Share sends the ID text, and Close
     * dismisses the dialog and pops the fragment.
     */
    private fun showPopup(responseTokens: ArrayList<String>) {
        val dialog = Dialog(mAct)
        dialog.setContentView(
            LayoutInflater.from(mAct).inflate(
                R.layout.form_submission_id_popup,
                null,
                false
            )
        )
        // The window background is made transparent, so only the inflated layout's own background
        // is drawn.
        dialog.window!!.setBackgroundDrawableResource(R.color.transparent)

        val fragment = this

        // After filtering, each value token directly follows its key, so [successDescription,
        // Thanks] gives "Thanks". handleSubmissionID has already confirmed both keys exist.
        val successDescription = responseTokens.get(
            responseTokens.indexOf("successDescription") + 1
        )

        val submissionId = responseTokens.get(
            responseTokens.indexOf("submissionId") + 1
        )

        val description = dialog.findViewById<View>(R.id.form_submission_description)
        description as AppCompatTextView
        description.text = "$successDescription\n\nYour ID is: $submissionId"

        val share = dialog.findViewById<Button>(R.id.form_submission_share)
        share.setOnClickListener {
            mAct.share("Your ID is: $submissionId" )
        }

        val close = dialog.findViewById<Button>(R.id.form_submission_close)
        close.setOnClickListener {
            dialog.dismiss()
            // Closing also leaves the form, because the submission is complete.
            fragment.fragmentCoordinator.popBackStack()
        }

        dialog.show()
    }

    /**
     * Returns an empty list when every field fits, or [title, "max", limit] for the first overlong
     * field in section order. A limit of 0 means unlimited, and the value is trimmed of chars up
     * to ' ' first. For example, limit 10 and " hello world " (11 after trimming) gives [title,
     * "max", "10"].
     */
    private fun getInvalidLengthFields(): List<String> {
        val sectionsWithInvalidFieldLengths = mutableListOf<String>()

        // iterate over sections
        for (section in this.sectionControllers) {
            // for each section, iterate over fields
            for (field in section.section.fields) {

                // for each field, match field value in data to field object
                for (valuePair in data) {
                    // Every entry in data is scanned for each field to find the one with a
                    // matching ID.
                    val fieldValuePair =
                        Pair(valuePair.key, valuePair.value)
                    val fieldValue = fieldValuePair.second

                    if (fieldValuePair.first == field.fieldID) {
                        // check if specific field length less than actual length
                        if (field.length < "$fieldValue".trim { it <= ' ' }.length && field.length != 0) {
                            val invalidFieldNameAsText = field.title
                            sectionsWithInvalidFieldLengths.add(invalidFieldNameAsText)
                            sectionsWithInvalidFieldLengths.add("max")

                            val invalidFieldLengthAsText = field.length.toString()
                            sectionsWithInvalidFieldLengths.add(invalidFieldLengthAsText)
                            return sectionsWithInvalidFieldLengths
                        }
                    }
                }
            }
        }
        return sectionsWithInvalidFieldLengths
    }

    /**
     * Caches the answers first, then builds plain text: each section title, one "title: value"
     * line per field and a blank line. Unanswered fields print "null", because the map lookup
     * returns null.
     */
    private fun exportResponse(){
        cacheResponse(data)
        val responseBuilder = StringBuilder()
        for(i in form!!.sections.indices){
            val section = form!!.sections[i]
            responseBuilder.append(section.title).append("\n")
            for(field in section.fields){
                responseBuilder.append(field.title).append(": ").append(data[field.fieldID]).append("\n")
            }
            responseBuilder.append("\n")
        }
        // Passes the form title with the built text to mAct.share.
        mAct.share(form!!.title, responseBuilder.toString())
    }

    /**
     * Writes every field of every section as "id=value&". The value is URL-encoded only for saved
     * fields that have one, and is a single space otherwise. For example, saved a="x y" with
     * unsaved b gives "a=x+y&b= &&" after the final append.
     */
    private fun cacheResponse(data: Map<String, Any>){
        // Compile the internal data/response
        val cache = StringBuilder()
        for(controller in sectionControllers){
            val fields = controller.section.fields
            for(field in fields){
                val pair =
                    Pair(field.fieldID, data[field.fieldID])
                cache.append(pair.first)
                    .append("=")
                    .append(if (pair.second != null && savedFields.contains(field.fieldID)) URLEncoder.encode("${pair.second}", "UTF-8") else " ")
                    .append("&")
            }
        }
        // setCachedQuery stops once one character or none remains, so this extra "&" is what is
        // left after the last pair is read.
        cache.append("&")

        // Dump data
        transactionCoordinator.cache("formCache", this.form!!.id.toString(), cache.toString())
    }

    /**
     * Parses the cacheResponse format back into ordered (id, decoded value) pairs. Each pass reads
     * the key up to the first '=', the value up to the first '&', then drops everything through
     * that '&'. Tracing "a=x+y&b= &&" gives (a,"x y"), then (b," "), leaving "&", which ends the
     * loop.
     */
    private fun setCachedQuery(query: String): Vector<Pair<String, String>>{
        var values = Vector<Pair<String, String>>()
        var query = query
        query.trim()
        while(query.isNotEmpty() && query.length>1){
            val key = query.substring(0, query.indexOf('='))
            val value = query.substring(query.indexOf('=')+1, query.indexOf('&'))
            query = query.substring(query.indexOf('&')+1)
            values.addElement(Pair(key, URLDecoder.decode(value, "UTF-8")))
        }
        return values
    }

    /**
     * Builds the URL-encoded body: each data entry as key=value, then one "images[]" entry for
     * each image with a non-empty base64 body, joined by "&" with none leading. For example,
     * {name: "Jo Ann"} plus one image gives "name=Jo+Ann&images%5B%5D=…".
     */
    private fun getQuery(data: Map<String, Any>) : String {
        val queryBuilder = StringBuilder()
        var isFirstData = true

        for(k in data.keys) {
            val kVPair = Pair(k, data[k])
            if (isFirstData) {
                isFirstData = false
            } else {
                queryBuilder.append("&")
            }

            queryBuilder.append(URLEncoder.encode(kVPair.first, "UTF-8"))
                .append("=")
                .append(URLEncoder.encode("${kVPair.second}", "UTF-8"))
        }

        // Handle the Images.
        for (image in images) {
            if(!mAct.isNullOrEmpty(image.getB64Image(mAct))) {
                if (isFirstData)
                    isFirstData = false
                else
                    queryBuilder.append("&")

                queryBuilder.append(URLEncoder.encode("images[]", "UTF-8"))
                    .append("=")
                    .append(
                        URLEncoder.encode(
                            image.getB64Image(mAct),
                            "UTF-8"
                        )
                    )
            }
        }

        // Each body built here also refreshes the answer cache, so a submit stores the saved
        // fields for the next visit.
        this.cacheResponse(data)
        return queryBuilder.toString()
    }

    /**
     * Downloads the Google feed named by the form argument and calls onComplete only when both
     * sheetID and url are non-empty. A null feed, a missing value or an error is logged with a
     * breadcrumb, and the fragment pops in toolbar mode.
     */
    private fun parseGoogleFormFeed(onComplete: () -> Unit){
        val formController = GoogleFormController(mAct)

        val returnDelegate = object : ReturnDelegate<GoogleFormFeed> {
            override fun receive(value: GoogleFormFeed?) {
                if (value != null) {
                    this@FormFragment.googleData = value

                    // The log, breadcrumb and toast go to the main thread, but the toolbar pop
                    // below runs on whatever thread delivered the feed.
                    if(this@FormFragment.googleData!!.sheetID.isEmpty()) {
                        mAct.runOnUiThread {
                            Log.e(
                                "FormFragment",
                                "onViewInflated: Google SheetID is missing within GoogleForm feed"
                            )
                            Bugsnag.leaveBreadcrumb(
                                "FormFragment - onViewInflated: Google SheetID is missing within GoogleForm feed",
                                emptyMap(),
                                BreadcrumbType.ERROR
                            )
                            Toast.makeText(mAct, "Feature is under construction", Toast.LENGTH_SHORT)
                                .show()
                        }
                        val useToolbar = this@FormFragment.arguments["toolbar"] as Boolean
                        if (useToolbar) {
                            fragmentCoordinator.popBackStack()
                        }
                    }
                    else {
                        // Check if feed is working
                        if(this@FormFragment.googleData!!.url.isEmpty()) {
                            mAct.runOnUiThread {
                                Log.e("FormFragment", "onViewInflated: form url is missing within GoogleForm feed")
                                Bugsnag.leaveBreadcrumb("FormFragment - onViewInflated: Google SheetID is missing within GoogleForm feed", emptyMap(), BreadcrumbType.ERROR)
                                Toast.makeText(mAct, "Feature is under construction", Toast.LENGTH_SHORT).show()
                                val useToolbar = this@FormFragment.arguments["toolbar"] as Boolean
                                if (useToolbar) {
                                    fragmentCoordinator.popBackStack()
                                }
                            }
                        }
                        else {
                            // Both checks passed, so onViewInflated's callback can parse
                            // googleData.url and mark the form as Google.
                            onComplete()
                        }
                    }
                }
                else {
                    // A null feed is handled on the delivering thread without runOnUiThread.
                    Log.e("FormFragment", "parseGoogleFormFeed: GoogleFormFeed is null")
                    Bugsnag.leaveBreadcrumb("FormFragment - parseGoogleFormFeed: GoogleFormFeed is null", emptyMap(), BreadcrumbType.ERROR)
                    Toast.makeText(mAct, "Feature is under construction", Toast.LENGTH_SHORT).show()
                    val useToolbar = this@FormFragment.arguments["toolbar"] as Boolean
                    if (useToolbar) {
                        fragmentCoordinator.popBackStack()
                    }
                }
            }

            // The error path logs and pops in toolbar mode but shows no toast; an embedded
            // fragment simply stays without a form.
            override fun error(error: String) {
                Log.e("FormFragment", "parseGoogleFormFeed: $error")
                Bugsnag.leaveBreadcrumb("FormFragment - parseGoogleFormFeed: $error", emptyMap(), BreadcrumbType.ERROR)

                val useToolbar = this@FormFragment.arguments["toolbar"] as Boolean
                if (useToolbar) {
                    fragmentCoordinator.popBackStack()
                }
            }
        }
        formController.download(this.arguments["form"] as String, returnDelegate)
    }

    /**
     * Sends the answers as JSON to the spreadsheet append endpoint in the background. notSent
     * restores the UI when sheetID is unusable or anything throws, and the success path restores
     * it after the response.
     */
    private fun submitToGoogleForms() {
        val loadingIcon = findViewById(R.id.form_submit_loading) as ConstraintLayout
        val submitButton = findViewById(R.id.form_submit) as Button
        // A submission that can't be made says so and shows the Submit button again
        val notSent = Runnable {
            mAct.displayToast("Form Submission Unsuccessful")
            submitButton.visibility = View.VISIBLE
            loadingIcon.visibility = View.GONE
        }

        NetworkCoordinator.getInstance().runAsync(
            null,
            {
                try {
                    // sheetID must contain "/edit". The spreadsheetId query value is the part cut
                    // off before "/edit?".
                    if (this.googleData!!.sheetID.contains("") && this.googleData!!.sheetID.contains("/edit")) {
                        val sheetId = "?sheetName=&spreadsheetId=" +
                                this.googleData!!.sheetID.split("")[1].split("/edit?")[0]
                        val mapper = ObjectMapper()
                        // This local map shadows the answer field; this.data below still reads the
                        // answers.
                        val data: MutableMap<String, Any> = HashMap()

                        val formatter = DateTimeFormatter.ofPattern("")
                            .withZone(ZoneOffset.UTC)
                        val time = formatter.format(Instant.now())

                        // The timestamp is formatted in UTC, so every submission shares one zone
                        // regardless of the device.
                        data["Timestamp"] = time

                        val formData = mutableMapOf<String, Any>()
                        val formSections = this.form!!.sections
                        val fields = formSections.flatMap { it.fields }

                        // Each field is keyed by its title and holds its answer, or an empty
                        // string when unanswered. Fields sharing a title overwrite one another,
                        // and the later one wins.
                        for(field in fields){
                            val value = this.data[field.fieldID]
                            formData[field.title.trim(*charArrayOf())] = value ?: ""
                        }
                        data.putAll(formData)

                        // data is the mutable map that you want to convert to a string
                        val jsonString = mapper.writeValueAsString(data)
                        Log.d("Mapper to String", jsonString)

                        //create an Http client using createDefault
                        val httpClient = HttpClients.createDefault()
                        // create an HttpPost with the URL
                        val httpPost =
                            HttpPost("https://sheets.formhost.example/prod/append${sheetId}")
                        //convert the data as json and then pass it here to StringEntity
                        httpPost.entity = StringEntity(jsonString, Charsets.UTF_8)
                        // set the HTTP Headers
                        httpPost.setHeader("X-API-Key", resources.getString(R.string.aws_api_key))
                        httpPost.setHeader("Content-Type", "application/json")
                        httpPost.setHeader("Accept", "*/*")
                        //make sure the RequestType for this is POST
                        //To execute the POST request
                        val response = httpClient.execute(httpPost)

                        Log.d("Response:", response.toString())

                        //Close
                        httpClient.close()

                        // The outcome is decided from the response's string form. Both outcomes
                        // restore the button below.
                        if (response.toString().contains("")) {
                            mAct.runOnUiThread {
                                mAct.displayToast("Form Submitted Successfully")
                                val useToolbar = arguments["toolbar"] as Boolean
                                if (useToolbar) {
                                    (mAct as ManifestActivity).widgetDoNotHideToolbar = false
                                    fragmentCoordinator.popBackStack()
                                } else {
                                    // The embedded reset clears images, views and the answer
                                    // field, then refetches and rebinds the form.
                                    images.clear()
                                    sectionList!!.removeAllViews()
                                    this.data = HashMap()
                                    onViewInflated()
                                }
                            }
                        } else {
                            Log.e("FormFragment", "submitToGoogleForms: $response" )
                            mAct.runOnUiThread {
                                mAct.displayToast("Form Submission Unsuccessful")
                                val formFileName = arguments["form"] as String
                                Bugsnag.leaveBreadcrumb(
                                    "FormFragment - Error submitting form: $formFileName - $response",
                                    emptyMap(),
                                    BreadcrumbType.ERROR
                                )
                            }
                        }
                        // Runs after either outcome, so the button and loading view are reset even
                        // when the form was rebuilt in place.
                        mAct.runOnUiThread {
                            submitButton.visibility = View.VISIBLE
                            loadingIcon.visibility = View.GONE
                        }
                    }
                    else {
                        Log.e("FormFragment", "submitToGoogleForms: sheetId is incorrect" )
                        Bugsnag.leaveBreadcrumb("FormFragment - submitToGoogleForms: sheetId is incorrect", emptyMap(), BreadcrumbType.ERROR)
                        // notSent shows the failure toast and brings the submit button back.
                        mAct.runOnUiThread(notSent)
                    }
                }
                catch (e: Exception) {
                    Log.e("FormFragment", "submitToGoogleForms: $e" )
                    // Any exception, from a missing feed to a failed request, is reported to
                    // Bugsnag and undoes the loading state.
                    Bugsnag.notify(e)
                    mAct.runOnUiThread(notSent)
                }
            },
            null
        )
    }

    /**
     * View holder with an image view and a remove label. bindViews looks both up from the item
     * view by ID, and they stay null until it runs.
     */
    class ImageViewHolder internal constructor(itemView: View) :
        BaseViewHolder(itemView) {
        var image: ImageView? = null
        var remove: TextView? = null

        // Set up the bindings from the XML.
        override fun bindViews() {
            image = itemView.findViewById(R.id.view_image)
            remove = itemView.findViewById(R.id.image_remove)
        }

    }
}
