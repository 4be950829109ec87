/*
 * Hands user actions to other apps through intents (dialer, SMS, mail, browser, maps, calendar,
 * contacts, share sheet) and keeps a small object cache in app-private files. One shared instance
 * lives in the companion object, and createInstance must run before getInstance. Every action goes
 * through the stored activity, so once the activity is replaced, later calls use the new one.
 * cache writes a Java-serialized object to a file named from the package name and the URL-encoded
 * header and name, and load and loadForJava rebuild that name to read it back. The lifecycle
 * callbacks it implements take no action.
 */
package com.norvario.core.base.coordinators

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.components.ImagePickerView
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.error.OCVLog
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.CalendarItem
import com.norvario.core.models.ContactEntry
import com.norvario.core.models.OCVCalendarItem
import com.norvario.core.models.OCVImage
import com.norvario.core.transactions.ExtraLifecycleDelegate
import com.norvario.core.transactions.ReturnDelegate
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class TransactionCoordinator private constructor(val activity: ManifestActivity) : ExtraLifecycleDelegate {
    companion object {
        /**
         * Holds the one shared coordinator and stays null until createInstance runs.
         */
        private var instance: TransactionCoordinator? = null
        fun createInstance(activity: ManifestActivity) {
            // The latest activity passed in is kept. A call with a different activity replaces
            // the earlier one.
            if (instance?.activity !== activity)
                instance =
                    TransactionCoordinator(activity)

        }

        const val CAMERA_REQUEST = 1
        const val GALLERY_REQUEST = 20

        /**
         * The !! throws NullPointerException if createInstance has not been called yet.
         */
        fun getInstance() : TransactionCoordinator{
            return instance!!
        }
    }

    /**
     * The return value of requestPermission is ignored, so the picker dialog opens right away,
     * before any permission answer arrives. The chosen image goes back through delegate. Both
     * casts throw ClassCastException if the stored activity is not a CoordinatorActivity.
     */
    fun askForImageUploadTake(delegate : ReturnDelegate<OCVImage>) {
        PermissionCoordinator.getInstance().requestPermission(PermissionCoordinator.getRequestCode(
            Manifest.permission.CAMERA))
        OCVDialog.createDialog(activity as CoordinatorActivity, "Upload an Image", ImagePickerView(activity as CoordinatorActivity, delegate))
    }

    /**
     * Does the same as askForImageUploadTake; only the dialog title differs.
     */
    fun askForImageTake(delegate : ReturnDelegate<OCVImage>) {
        PermissionCoordinator.getInstance().requestPermission(PermissionCoordinator.getRequestCode(
            Manifest.permission.CAMERA))
        OCVDialog.createDialog(activity as CoordinatorActivity, "Take a picture", ImagePickerView(activity as CoordinatorActivity, delegate))
    }

    override fun onNewIntent(intent: Intent) {

    }

    override fun onPermissions(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {


    }

    override fun onBackPressed(): Boolean {
        return false
    }
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean { return false }

    /**
     * Serializes [data] into a private file named after the package, [header] and [name].
     */
    fun cache(header: String?, name: String?, data: Any?): Boolean {
        // A null header or name becomes the segment "null", so cache(null, x) and cache("null", x)
        // write the same file.
        var fixedFirst = header
        var fixedSecond = name
        val filenameFirstHalf = activity.packageName
        if (fixedFirst != null)
            // Encoding keeps characters such as '/' out of the file name, so a header of "a/b"
            // becomes "a%2Fb".
            fixedFirst = URLEncoder.encode(fixedFirst)
        else
            fixedFirst = "null"

        if (fixedSecond != null)
            fixedSecond = URLEncoder.encode(fixedSecond)
        else
            fixedSecond = "null"
        // For example, package "com.x" with header "news" and a null name gives "com.x_news_null".
        val fileName = "${filenameFirstHalf}_${fixedFirst}_$fixedSecond"

        try {
            // MODE_PRIVATE replaces any earlier file with this name, and both use blocks close
            // their streams. If data is not Serializable, writeObject throws, and the catch below
            // handles it.
            activity.openFileOutput(fileName, Context.MODE_PRIVATE).use { stream ->
                ObjectOutputStream(stream).use { out -> out.writeObject(data) }
            }
            return true
        } catch (e: Exception) {
        }

        // Any write exception is swallowed and only reaches this log line.
        OCVLog.d("OCV - Caching Error", "Caching error for $header $name")
        return true
    }

    /**
     * T must be reified so the is-check below can run, and reified requires inline.
     */
    @Throws(UnsupportedEncodingException::class)
    inline fun <reified T> load(header: String?, name: String?, maxAgeMs: Long? = null) : T? {
        val filenameFirstHalf = activity.packageName
        // A null header or name reads the file cache() writes for it, named with "null"
        val fileName = "${filenameFirstHalf}_${URLEncoder.encode(header ?: "null", "UTF-8")}_${URLEncoder.encode(name ?: "null", "UTF-8")}"

        try {
            // With a max age, a file written longer ago than maxAgeMs counts as a cache miss
            if (maxAgeMs != null && System.currentTimeMillis() - activity.getFileStreamPath(fileName).lastModified() > maxAgeMs) throw IllegalStateException("Cache too old")
            activity.openFileInput(fileName).use { stream ->
                ObjectInputStream(stream).use { obj ->
                    val result = obj.readObject()
                    // A cached object of another type counts as a cache miss
                    if (result !is T) throw ClassCastException("Expected ${T::class}, found ${result::class}")
                    // Because use is inline, this return leaves load directly, and both streams
                    // are still closed.
                    return result
                }
            }
        } catch (e: Exception) {
        }

        OCVLog.d("OCV - Caching Error", "Couldn't read cache for ${URLEncoder.encode(header ?: "null")}_${URLEncoder.encode(name ?: "null")}")
        // Every failure ends here with null after a log line: a missing file, an age miss, a wrong
        // type or bad serialized data.
        return null
    }

    /**
     * Not inline, so Java callers can use it. The cast to T is unchecked because of erasure, so a
     * wrong type shows up as a ClassCastException where the caller uses the value, not here. There
     * is no max-age check, and header and name must be non-null.
     */
    fun <T> loadForJava(header: String, name: String) : T? {
        val filenameFirstHalf = activity.packageName
        val fileName = "${filenameFirstHalf}_${URLEncoder.encode(header, "UTF-8")}_${URLEncoder.encode(name, "UTF-8")}"

        try {
            activity.openFileInput(fileName).use { stream ->
                ObjectInputStream(stream).use { obj -> return obj.readObject() as T }
            }
        } catch (e: Exception) {
        }

        OCVLog.d("OCV - Caching Error", "Couldn't read cache for ${URLEncoder.encode(header, "UTF-8")}_${URLEncoder.encode(name, "UTF-8")}")
        return null
    }

    fun sendTextMessage(message: String?, numbers: ArrayList<String>) {
        // Each number loses its parentheses, dashes and spaces, and the numbers are joined with ",
        // ". For example, ["(555) 123-4567", "555 000"] gives "sms: 5551234567, 555000".
        val builder = StringBuilder("sms: ")
        for (i in numbers.indices) {
            builder.append(numbers[i].replace("(", "").replace(")", "").replace("-", "").replace(" ", ""))
            if (i != numbers.size - 1) builder.append(", ")
        }
        val uri = Uri.parse(builder.toString())
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // The sms_body extra carries the message text.
        intent.putExtra("sms_body", message)
        activity.startActivity(intent)
    }

    fun call(phoneNumber: String) {
        // Dialing waits until the user confirms in this dialog.
        val builder = AlertDialog.Builder(activity, R.style.OCVAlertDialog)
        builder.setTitle("Call $phoneNumber?")
        builder.setPositiveButton("Call") { dialog, _ ->
            dialog.dismiss()
            try {
                // The call starts only when requestPermission returns true; otherwise the tap does
                // nothing more.
                if (PermissionCoordinator.getInstance().requestPermission(PermissionCoordinator.getRequestCode(Manifest.permission.CALL_PHONE))) {
                    // A leading "+1" is dropped, then parentheses and dashes are removed; spaces
                    // stay. For example, "+1(555)123-4567" becomes "5551234567".
                    val msg = if (phoneNumber.startsWith("+1")) phoneNumber.substring(2) else phoneNumber
                    val number = msg.replace(Regex("[()-]"), "")
                    val i = Intent(Intent.ACTION_CALL)
                    i.data = Uri.parse("tel:$number")
                    activity.startActivity(i)
                }
            } catch (e: Exception) {
                OCVLog.d("OCV - Error", e.message)
            }
        }

        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }

        builder.show()
    }

    fun email(email: String) {
        try {
            val uri = Uri.parse("mailto:$email")
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = uri
            // The chooser lets the user pick which mail app handles the mailto URI.
            activity.startActivity(Intent.createChooser(intent, "Send Email"))
        } catch (e: Exception) {
            OCVLog.d("OCV - Error", e.message)
        }
    }

    fun emailMessage(email: String, subject: String?, message: String?, cc: List<String>?, emailBCC: List<String>?) {
        try {
            // Addresses are inserted as given, while subject and body are encoded. For example, cc
            // ["a@x", "b@x"], null bcc and subject "Hi there" give
            // "mailto:e?cc=a@x,b@x&bcc=&subject=Hi%20there&body=".
            var out = "mailto:$email"
            var ccSting = "?cc="
            var bcc = "&bcc="
            var rawSubject = "&subject="
            var rawMessage = "&body="

            if(subject != null)
                rawSubject += Uri.encode(subject)

            if(message != null)
                rawMessage += Uri.encode(message)

            if(cc != null) {
                // With two or more entries, each gets a trailing comma and the last comma is then
                // cut off. One entry is written directly, and an empty list leaves just "?cc=".
                if(cc.size >= 2) {
                    cc.forEach {
                        ccSting += "$it,"
                    }
                    ccSting = ccSting.substring(0, ccSting.length - 1)
                } else if (cc.isNotEmpty()) {
                    ccSting = "?cc=${cc[0]}"
                }
            }

            if(emailBCC != null){
                // The bcc list follows the same joining rule as cc.
                if (emailBCC.size >= 2){
                    emailBCC.forEach {
                        bcc += "$it,"
                    }
                    bcc = bcc.substring(0, bcc.length - 1)
                } else if (emailBCC.isNotEmpty()) {
                    bcc = "&bcc=${emailBCC[0]}"
                }
            }
            // The query always starts with "?cc=", even when cc is null or empty, so every later
            // parameter can begin with "&". Subject and body are appended URI-encoded.
            out += (ccSting + bcc + rawSubject + rawMessage)

            val uri = Uri.parse(out)
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = uri
            activity.startActivity(Intent.createChooser(intent, "Send Email"))
        } catch (e: Exception) {
            OCVLog.d("OCV - Error", e.message)
        }
    }

    fun share(content: String?) {
        try{
            // Plain-text content goes through a chooser so the user picks the receiving app.
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_TEXT, content)
            activity.startActivity(Intent.createChooser(shareIntent, "Send Email"))
        }catch (e: Exception){
            OCVLog.d("OCV - Error", e.message)
        }
    }

    fun openLink(url: String) {
        try {
            val link = if (!url.startsWith("http://") && !url.startsWith("https://"))
                "http://$url"
            else
                url
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            activity.startActivity(i)
        } catch (e: Exception) {
            OCVLog.d("OCV - Error", e.message)
        }
    }

    fun getDirections(address: String?) {
        try {
            var newAddress = address
            // URLEncoder turns spaces into "+", so "1 Main St" becomes "1+Main+St". A null address
            // makes encode throw, and the catch logs it.
            newAddress = URLEncoder.encode(newAddress)

            val uriString = "https://www.google.com/maps/dir/?api=1&destination=$newAddress"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uriString))
            activity.startActivity(intent)
        } catch (e: Exception) {
            OCVLog.d("OCV - Error", e.message)
        }
    }

    fun addCalendarEvent(item: CalendarItem) {
        // Opens the calendar app's insert screen with the title, location, description and the
        // begin and end times from item already filled in.
        val intent = Intent(Intent.ACTION_INSERT)
        intent.type = "vnd.android.cursor.item/event"
        intent.putExtra(CalendarContract.Events.TITLE, item.title)
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, item.address)
        intent.putExtra(CalendarContract.Events.DESCRIPTION, activity.escapeHtml(item.description))
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, item.startTime)
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, item.endTime)
        activity.startActivity(intent)
    }

    /**
     * Raw start and end dates are in seconds and are converted to milliseconds.
     */
    fun addCalendarEvent(item: OCVCalendarItem, noTimes: Boolean) {
        val intent = Intent(Intent.ACTION_INSERT)
        intent.type = "vnd.android.cursor.item/event"
        intent.putExtra(CalendarContract.Events.TITLE, item.title)
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, item.address)
        intent.putExtra(CalendarContract.Events.DESCRIPTION, activity.escapeHtml(item.description))
        // When noTimes is true, the begin and end extras are left out. Otherwise both raw values
        // must be non-null, or !! throws. A raw value of 90 seconds becomes 90000 milliseconds.
        if (!noTimes) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, item.startDateRaw!! * 1000)
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, item.endDateRaw!! * 1000)
        }
        activity.startActivity(intent)
    }

    fun shareApp() {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        val appName = activity.resources.getString(R.string.app_name)
        val link = "https://apps.appmaker.example/share/" + activity.getString(R.string.app_id)
        val partial = "Check out the app, %s, on the Google Play Store or the App Store at"
        // The app name fills the %s, and the share link is added after a space. The intent goes
        // straight to startActivity, without a chooser.
        val msg = String.format(partial, appName) + " " + link
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg)
        sendIntent.type = "text/plain"
        activity.startActivity(sendIntent)
    }

    fun shareContact(item: ContactEntry) {
        val short = "Someone has sent you a contact!\n"
        var long = "Contact Information for ${item.title}: \n"
        // Only non-empty fields are added. A contact with just a phone gives "Contact Information
        // for X: \n\nMain Number: 555\n\n".
        if (!item.phone.isNullOrEmpty()) long += "\nMain Number: ${item.phone}"
        if (!item.secondary.isNullOrEmpty()) long += "\nSecondary Number: ${item.secondary}"
        if (!item.email.isNullOrEmpty()) long += "\nEmail: ${item.email}"
        if (!item.address.isNullOrEmpty()) long += "\nAddress: ${item.address}"
        if (!item.website.isNullOrEmpty()) long += "\nWebsite: ${item.website}"
        long += "\n\n"
        activity.share(short, long)
    }

    fun addContact(item: ContactEntry) {
        val intent = Intent(Intent.ACTION_INSERT)
        // Opens the contact insert screen with the name filled in. Empty fields are left off, so
        // the form stays blank for them.
        intent.type = ContactsContract.RawContacts.CONTENT_TYPE
        intent.putExtra(ContactsContract.Intents.Insert.NAME, item.title)
        if (!item.jobTitle.isNullOrEmpty()) intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, item.jobTitle)
        if (!item.phone.isNullOrEmpty()) intent.putExtra(ContactsContract.Intents.Insert.PHONE, item.phone)
        if (!item.secondary.isNullOrEmpty()) intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, item.secondary)
        if (!item.email.isNullOrEmpty()) intent.putExtra(ContactsContract.Intents.Insert.EMAIL, item.email)
        if (!item.address.isNullOrEmpty()) intent.putExtra(ContactsContract.Intents.Insert.POSTAL, item.address)
        activity.startActivityForResult(intent, 1)
    }
}
