/*
 * Shows the QR form scanner as Compose content inside an OCVFragment, so the fragment's layout and
 * click hooks stay empty and onCreateView returns the ComposeView itself. The screen's state lives
 * in QRFormScannerViewModel, keyed by the screen title: the profile list, the edit flag and the
 * handlers for scans, caching and CSV export. A scan opens a camera dialog that turns either the
 * decoded text or a user cancel into a QRResult and hands it to processQRResult.
 */
package com.norvario.core.features.qr_form_scanner

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs
import de.klimek.scanner.ScannerView
import io.github.g00fy2.quickie.QRResult

/**
 * The QR form scanner: scans profiles that other devices show as QR codes (QRFormManager's
 * key/value form), lists the saved ones, deletes them in edit mode and exports them as CSV.
 */
class QRFormScannerFragment : OCVFragment() {

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            // The OCVArgs are stored in the bundle under "args", and the coordinator activity is
            // attached before the arguments.
            val fragment = QRFormScannerFragment()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    /**
     * No XML layout or click handling: the Compose content in onCreateView replaces both.
     */
    override fun setLayoutID() {}
    override fun onViewInflated() {}
    override fun onClick(v: View?) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ComposeView {
        // Falls back to a fixed title when no "title" argument is given. The title also keys the
        // view model, so screens with different titles keep separate state.
        val title = arguments["title"] as String? ?: "QR Form Scanner"
        return ComposeView(requireContext()).apply {
            // The composition is disposed with the fragment's view lifecycle, not when the view
            // detaches.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                val viewModel = viewModel<QRFormScannerViewModel>(key = title, factory = viewModelProviderFactoryOf { QRFormScannerViewModel(title) })
                // Used as a mutable list: Delete removes from it directly, and cacheProfiles then
                // stores it.
                val profiles = viewModel.getProfilesList()
                Column(Modifier.fillMaxSize().padding(12.dp).verticalScroll(rememberScrollState())) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { scan(viewModel) }) { Text("Scan") }
                        // Export is disabled while there are no profiles.
                        Button(onClick = { viewModel.cSVExportation(mAct as ManifestActivity) }, enabled = profiles.isNotEmpty()) { Text("Export") }
                        // Flips edit mode, which shows or hides the Delete button on every card.
                        TextButton(onClick = { viewModel.editFlag.value = !viewModel.editFlag.value }) {
                            Text(if (viewModel.editFlag.value) "Done" else "Edit")
                        }
                    }
                    if (profiles.isEmpty()) Text("No profiles scanned yet.", Modifier.padding(top = 16.dp))
                    // Draws from a toList snapshot, so removing a profile from the live list on
                    // Delete does not change the list this pass iterates.
                    profiles.toList().forEach { profile ->
                        Card(Modifier.fillMaxWidth().padding(top = 10.dp)) {
                            Column(Modifier.padding(10.dp)) {
                                // The identity check against the first entry puts only that entry
                                // in bold as the card's heading.
                                profile.forEach { Text("${it.key}: ${it.value}", fontWeight = if (it === profile.first()) FontWeight.Bold else null) }
                                if (viewModel.editFlag.value)
                                    // Removes the profile and then caches the list, so the
                                    // deletion is written to the cache at once.
                                    TextButton(onClick = { profiles.remove(profile); viewModel.cacheProfiles() }) { Text("Delete") }
                            }
                        }
                    }
                }
            }
        }
    }

    // The camera's scanner in a dialog; the code it decodes goes to the view model as the QR scanner's result.
    private fun scan(viewModel: QRFormScannerViewModel) {
        val dialog = Dialog(mAct, R.style.OCVAlertDialog)
        val container = LayoutInflater.from(mAct).inflate(R.layout.qr_code_scanner_no_code, null, false)
        // Only the dismiss button reports QRUserCanceled. Closing the dialog any other way, such
        // as back, reports nothing to the view model.
        container.findViewById<View>(R.id.qr_scanner_dismiss).setOnClickListener {
            dialog.dismiss()
            viewModel.processQRResult(QRResult.QRUserCanceled, mAct as ManifestActivity)
        }
        val scanner = container.findViewById<ScannerView>(R.id.qr_scanner_camera)
        // Scanning stops first so no further codes arrive while this one is handled.
        scanner.setOnDecodedCallback { code ->
            scanner.stopScanning()
            dialog.dismiss()
            // The decoded text is turned back into UTF-8 bytes to build a QRContent, the form
            // processQRResult receives.
            viewModel.processQRResult(QRResult.QRSuccess(QRResult.QRContent(code.toByteArray(Charsets.UTF_8))), mAct as ManifestActivity)
        }
        // Every way of closing stops the camera, including back and outside taps.
        dialog.setOnDismissListener { scanner.stopScanning() }
        dialog.setContentView(container)
        dialog.show()
        // Started after show, once the dialog's views are attached.
        scanner.startScanning()
    }
}
