/*
 * Shows a form for signing up to hear about one inmate by email, voice call or SMS, then posts
 * that registration. When the view is inflated it reads the inmate and an SMS flag from the
 * fragment arguments and wires switches that show or hide each contact field. It also downloads a
 * language list into a spinner, keeping the chosen name and its reference id in `language`. On
 * submit it trims the inputs into an InmateSearchNotification, checks each enabled channel and
 * requires a channel and a language, then either lists the errors in a dialog or POSTs a parameter
 * list with an API key header.
 */
package com.norvario.core.features.inmate_search

import android.os.Bundle
import android.util.Pair
import android.util.Patterns
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat

import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.components.LoadingView
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.error.OCVLog
import com.norvario.core.models.ApprissInmateItem
import com.norvario.core.models.InmateRegistrationLanguageFeed
import com.norvario.core.models.InmateSearchNotification
import com.norvario.core.parsers.InmateNotificationController
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs

import cz.msebera.android.httpclient.StatusLine

class InmateNotificationsFragment : OCVFragment() {
    private var loadingView: LoadingView? = null
    /**
     * Holds the display name first and the feed's term_refid second; it stays null until the
     * downloaded list preselects English or the user picks an entry, and submit refuses to proceed
     * while it is null.
     */
    var language: Pair<String, String>? = null

    override fun setLayoutID() {
        layoutID = R.layout.inmate_search_notifications
    }

    override fun onViewInflated() {
        mAct.startLoading()
        loadingView = findViewById(R.id.inmate_loading_view)
        // The SMS option is shown unless the caller explicitly passes false, so a missing flag
        // behaves like true.
        val useSMS = if (arguments["useSMS"] != null) arguments["useSMS"] as Boolean else true
        val emailField = findViewById<EditText>(R.id.email_field)
        val phoneVoiceField = findViewById<EditText>(R.id.phone_voice_field)
        val phoneSMSField = findViewById<EditText>(R.id.phone_sms_field)
        findViewById<LinearLayout>(R.id.registration_pin_fields)
        val switchEmail = findViewById<SwitchCompat>(R.id.receive_email)
        val switchPhone = findViewById<SwitchCompat>(R.id.receive_phone)
        val switchSMS = findViewById<SwitchCompat>(R.id.receive_sms)

        if (!useSMS) {
            findViewById<View>(R.id.sms_register_container).visibility = View.GONE
        }

        // The inmate argument is required, and the cast throws if it is absent or of another type.
        val inmate = arguments["inmate"] as ApprissInmateItem
        // Shared by the submit handler, which overwrites its three contact fields on every press
        // before validating them.
        val notification = InmateSearchNotification()
        // Each switch only toggles the visibility of its own input container; validation later
        // reads isChecked, not visibility.
        switchEmail.setOnCheckedChangeListener { _, on ->
            findViewById<View>(R.id.email_container).visibility = if (on) View.VISIBLE else View.GONE
        }
        switchPhone.setOnCheckedChangeListener { _, on ->
            findViewById<View>(R.id.phone_container).visibility = if (on) View.VISIBLE else View.GONE
        }
        switchSMS.setOnCheckedChangeListener { _, on ->
            findViewById<View>(R.id.sms_container).visibility = if (on) View.VISIBLE else View.GONE
        }
        findViewById<TextView>(R.id.tv_inmate_name).text = inmate.title

        // Fetching the language spinner contents
        val languageSpinner = findViewById<AppCompatSpinner>(R.id.language_spinner)
        // The delegate receives the parsed feed and turns it into spinner labels plus a
        // name-to-term_refid map used to fill `language`.
        val controller = InmateNotificationController(mAct)
        controller.download("https://cdn.provider.example/app-files/vine-language-map.json",
                object : ReturnDelegate<InmateRegistrationLanguageFeed> {
                    override fun receive(value: InmateRegistrationLanguageFeed?) {
                        if (value != null) {
                            val names = ArrayList<String?>()
                            val map = HashMap<String, String>()
                            for (model in value.terms!!) {
                                names.add(model.name)
                                // If two terms share a name, the later term_refid wins in the map
                                // while both names still appear in the spinner.
                                map[model.name] = model.term_refid
                            }
                            mAct.stopLoading()
                            languageSpinner.setAdapter(ArrayAdapter(mAct, R.layout.spinner_item, names))
                            // English is preselected only when present; for names ["Spanish",
                            // "English"] index 1 is selected and language becomes ("English", its
                            // refid).
                            if (names.contains("English")) {
                                languageSpinner.setSelection(names.indexOf("English"))
                                language = Pair("English", map["English"])
                            }
                            languageSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                                override fun onItemSelected(adapterView: AdapterView<*>?, view: View, i: Int, l: Long) {
                                    // The label is read from the selected row view and looked up
                                    // in the map, so it must match a term name exactly to yield a
                                    // refid.
                                    val text = (view as TextView).text.toString()
                                    language = Pair(text, map[text])
                                }

                                override fun onNothingSelected(adapterView: AdapterView<*>?) {}
                            })
                        } else error("InmateRegistrationLanguageFeed Request Returned Null")
                    }

                    // Also reached from the null-feed branch above, because inside this object
                    // `error` resolves to this override; `language` stays null, so submit will
                    // report a missing language.
                    override fun error(error: String?) {
                        OCVLog.e("OCV - Key not found", error)
                        mAct.stopLoading()
                    }
                })
        findViewById<View>(R.id.submit).setOnClickListener {
            mAct.startLoading()
            // The trim predicate strips spaces and ASCII control characters from both ends before
            // validation.
            notification.email = emailField.text.toString().trim { it <= ' ' }
            notification.phoneVoice = phoneVoiceField.text.toString().trim { it <= ' ' }
            notification.phoneSMS = phoneSMSField.text.toString().trim { it <= ' ' }
            // Counts problems rather than marking validity; any nonzero value blocks submission.
            var valid = 0
            var errorString = ""
            // A disabled channel resets its error label and border too, so a stale red outline
            // from an earlier attempt is cleared.
            if (switchEmail.isChecked) {
                if (!isEmailValid(notification.email!!)) {
                    errorString += "Invalid Email\n"
                    findViewById<View>(R.id.invalid_email).visibility = View.VISIBLE
                    findViewById<View>(R.id.email_container).background = resources.getDrawable(R.drawable.rounded_white_red_stroke)
                    valid++
                } else {
                    findViewById<View>(R.id.invalid_email).visibility = View.GONE
                    findViewById<View>(R.id.email_container).background = resources.getDrawable(R.drawable.rounded_white)
                }
            } else {
                findViewById<View>(R.id.invalid_email).visibility = View.GONE
                findViewById<View>(R.id.email_container).background = resources.getDrawable(R.drawable.rounded_white)
            }
            if (switchPhone.isChecked) {
                if (!isPhoneValid(notification.phoneVoice!!)) {
                    errorString += "Invalid Phone Number (Call)\n"
                    findViewById<View>(R.id.invalid_number).visibility = View.VISIBLE
                    findViewById<View>(R.id.phone_container).background = resources.getDrawable(R.drawable.rounded_white_red_stroke)
                    valid++
                } else {
                    findViewById<View>(R.id.invalid_number).visibility = View.GONE
                    findViewById<View>(R.id.phone_container).background = resources.getDrawable(R.drawable.rounded_white)
                }
            } else {
                findViewById<View>(R.id.invalid_number).visibility = View.GONE
                findViewById<View>(R.id.phone_container).background = resources.getDrawable(R.drawable.rounded_white)
            }
            if (switchSMS.isChecked()) {
                if (!isPhoneValid(notification.phoneSMS!!)) {
                    errorString += "Invalid Phone Number (SMS)\n"
                    findViewById<View>(R.id.invalid_number_sms).visibility = View.VISIBLE
                    findViewById<View>(R.id.sms_container).background = resources.getDrawable(R.drawable.rounded_white_red_stroke)
                    valid++
                } else {
                    findViewById<View>(R.id.invalid_number_sms).visibility = View.GONE
                    findViewById<View>(R.id.sms_container).background = resources.getDrawable(R.drawable.rounded_white)
                }
            } else {
                findViewById<View>(R.id.invalid_number_sms).visibility = View.GONE
                findViewById<View>(R.id.sms_container).background = resources.getDrawable(R.drawable.rounded_white)
            }
            // Example: email enabled with "a@b" and no language gives valid = 2, and the dialog
            // lists "Invalid Email" and "You must select a language!".
            if (!switchPhone.isChecked() && !switchEmail.isChecked() && !switchSMS.isChecked()) {
                errorString += "You must select at least one notification type!\n"
                valid++
            }
            if (language == null) {
                errorString += "You must select a language!\n"
                valid++
            }
            // Loading stops here because no request is sent on this path.
            if (valid != 0) {
                OCVDialog.createAlertDialog(mAct, "Error", "One or more problems were found when attempting to submit your form. " +
                        "Errors: \n" + errorString)
                mAct.stopLoading()
                return@setOnClickListener
            }

            //If this point has been reached, the user has successfully filed out the form correctly and thus can
            //be registered to the inmate.
            val paramList = ArrayList<Pair<String, Any?>>()
            // siteID is sent as a string, while agencyID is passed as the object itself.
            paramList.add(Pair("siteID", inmate.siteID.toString()))
            paramList.add(Pair("agencyID", inmate.agencyID))
            // Sends the refid half of the pair, not the display name.
            paramList.add(Pair("language_cd", language!!.second))
            // Each contact is sent only when its switch is on and its text passes validation.
            if (switchSMS.isChecked && isPhoneValid(notification.phoneSMS!!)) {
                paramList.add(Pair("sms", notification.phoneSMS))
            }
            if (switchEmail.isChecked && isEmailValid(notification.email!!)) {
                paramList.add(Pair("email", notification.email))
            }
            if (switchPhone.isChecked && isPhoneValid(notification.phoneVoice!!)) {
                paramList.add(Pair("phone", notification.phoneVoice))
            }
            // The registration target is the inmate's entry id appended to the fixed register
            // path.
            val url = "https://vine.prod3.provider.example/register/" + inmate.entryID!!.id
            // The API key is sent as an x-api-key header, read from string resources, and the form
            // fields go as the parameter list.
            APICoordinator.getInstance().POST(url, object : ReturnDelegate<Pair<StatusLine, String>> {
                override fun receive(value: Pair<StatusLine, String>?) {
                    // Only status 200 counts as success; any other code, including other 2xx
                    // codes, shows the generic error toast and leaves the form open.
                    if (value != null && value!!.first.statusCode == 200) {
                        mAct.displayToast("Registration Success")
                        // On success the fragment leaves the back stack, returning the user to the
                        // previous screen.
                        FragmentCoordinator.getInstance().popBackStack()
                    } else {
                        mAct.displayToast("An unknown error occurred, try again later.")
                    }
                    // Stopping the loader is posted to the UI thread after either outcome.
                    mAct.runOnUiThread(kotlinx.coroutines.Runnable {
                        this@InmateNotificationsFragment.mAct.stopLoading()
                    })
                }

                // Called when the request itself fails rather than returning a status; the form
                // stays open for retry.
                override fun error(error: String?) {
                    mAct.displayToast("An unknown error occurred, try again later.")
                    mAct.stopLoading()
                }
            }, Pair<String, String>("x-api-key", mAct.resources.getString(R.string.prod3_api_key)), paramList as ArrayList<Pair<String, String>>)
        }
    }

    /**
     * Uses matches(), so the whole trimmed string must be an address; text with an address
     * embedded in it fails.
     */
    private fun isEmailValid(email: CharSequence): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * The whole input must match Android's PHONE pattern, so a number followed by extra words is
     * rejected.
     */
    private fun isPhoneValid(phone: CharSequence): Boolean {
        return Patterns.PHONE.matcher(phone).matches()
    }

    /**
     * Clicks are handled by the listeners set in onViewInflated.
     */
    override fun onClick(view: View) {}

    companion object {
        /**
         * Stores the OCVArgs under the "args" key and attaches the coordinator activity before the
         * fragment is shown.
         */
        fun newInstance(activity: CoordinatorActivity?, args: OCVArgs?): BaseFragment {
            val fragment: BaseFragment = InmateNotificationsFragment()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
