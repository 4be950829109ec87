/*
 * Keeps a Compose state list of scanned form profiles, each a list of key/value pairs, that the UI
 * observes. On creation the view model reloads the list from a cache file. Each successful scan
 * appends the parsed pairs and rewrites the whole cache at once, so the cache follows every
 * addition. Export turns each profile into a map and passes all of them to the CSV writer under
 * the title.
 */
package com.norvario.core.features.qr_form_scanner

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.utility.csvManager.CSVFormManager
import com.norvario.core.utility.qrManager.QRFormManager
import com.norvario.core.utility.qrManager.QRFormPair

import io.github.g00fy2.quickie.QRResult

import java.io.IOException
import java.io.ObjectInputStream
import java.net.URLEncoder

import kotlin.text.Charsets

/**
 * View Model class for the QR form scanner.
 *
 * @param [title] unique title used to store the scanned profiles.
 */
class QRFormScannerViewModel (val title: String) : ViewModel() {

    /**
     * Whether one of the displayed profiles is currently in edit state
     */
    var editFlag = mutableStateOf(false)

    /**
     * List of currently saved profile details, updates to this list will update the UI.
     */
    private val profilesList = mutableStateListOf<List<QRFormPair>>()
    /**
     * Returns the live state list, not a copy, so edits made by callers reach the UI directly.
     */
    fun getProfilesList() = profilesList

    /**
     * Exports Profiles in a CSV file.
     *
     * @param [mAct] Reference to the [ManifestActivity] of the app
     */
    fun cSVExportation(mAct: ManifestActivity) {
        // Duplicate keys keep the last value, so [(name, A), (name, B)] gives {name=B}.
        val maps = profilesList.map {
            it.associate { pair ->
                pair.key to pair.value
            }
        }
        CSVFormManager.exportCSVFromPairs(maps, mAct, title)
    }

    /**
     * Save the list of profiles in the cache.
     */
    fun cacheProfiles() {
        // Stores a copied ArrayList of the current profiles rather than the state list itself.
        TransactionCoordinator.getInstance().cache(
            "QRDynamicDatabaseSavedProfiles",
            title,
            ArrayList(profilesList)
        )
    }

    /**
     * Load the list of profiles in the cache.
     */
    private fun loadProfilesCache() {
        val mAct = TransactionCoordinator.getInstance().activity
        val name = "QRDynamicDatabaseSavedProfiles"
        // Joins the package name, the URL-encoded cache name and the URL-encoded title with
        // underscores, so a title like a/b still yields one flat file name.
        val fileName = mAct.packageName + "_" + URLEncoder.encode(name,"UTF-8")+"_"+
                URLEncoder.encode(title,"UTF-8")
        val cache : List<List<QRFormPair>>? = try {
            mAct.openFileInput(fileName).use { fis ->
                val oIS = ObjectInputStream(fis)
                oIS.use { it.readObject() as List<List<QRFormPair>> }
            }

        } catch (e: Exception) {
            OCVLog.d(
                "OCV - Caching Error",
                "Couldn't read cache for ${URLEncoder.encode(name)}_${URLEncoder.encode(title)}"
            )
            // Any read or cast failure is logged and treated as no cache.
            null
        }
        if (cache != null && cache.isNotEmpty()) {
            profilesList.addAll(cache)
        }
    }

    /**
     * Restore the cached profiles when the view model is created.
     */
    init {
        // This must stay below the profilesList declaration, since Kotlin runs initializers in
        // order and the list would otherwise still be null here.
        loadProfilesCache()
    }

    /**
     * Processes QR-Code scanner results.
     *
     * @param [qrResult] the results from Quickie results.
     * @param [mAct] Reference to the [ManifestActivity] of the app
     */
    fun processQRResult(qrResult: QRResult, mAct: ManifestActivity) {
        if (qrResult is QRResult.QRSuccess) {
            val rawBytes = qrResult.content.rawBytes
            val jsonString = rawBytes?.let { String(it, Charsets.UTF_8) }
            try {
                // Missing raw bytes are parsed as an empty string. A null parse result throws at
                // !! and ends in the catch's error toast.
                val feedObjects = getQRCode(jsonString ?: "")
                if (feedObjects!!.isNotEmpty()) {
                    profilesList.add(feedObjects)
                    cacheProfiles()
                    mAct.displayToast("Scan Successful, Adding Profile to Database")
                }
            } catch (e: Exception) {
                mAct.displayToast("Error while parsing QR Code")
            }
        } else if (qrResult !is QRResult.QRUserCanceled) {
            mAct.displayToast("Error while parsing QR Code")
        }
    }

    /**
     * Parses the form pairs out of the QR-Code content.
     *
     * @param [json] JSON string from QR-Code
     */
    @Throws(IOException::class)
    private fun getQRCode(json: String): List<QRFormPair>? {
        return QRFormManager.getFeedObjectFromQRResult(json)
    }
}
