/*
 * Shows a camera scanner that, once camera permission is in place, decodes one code and hands its
 * text on. A decode vibrates the device, stops scanning and pops this fragment. It then opens the
 * text as an external link when the "subtypes" argument holds "external", and otherwise in a new
 * WebviewFragment. The fragment registers as an extra lifecycle delegate so that permission
 * results reach onPermissions, which starts the scanner after a grant, and it removes itself on
 * destroy.
 */
package com.norvario.core.features.qr_reader

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View

import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.PermissionCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.features.webview.WebviewFragment
import com.norvario.core.transactions.ExtraLifecycleDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair

import de.klimek.scanner.ScannerView

class QRReaderFragment : OCVFragment(), ExtraLifecycleDelegate {

    companion object {
        /**
         * Stores the activity on the fragment and puts the args into the bundle under "args" as a
         * Serializable.
         */
        fun newInstance(mAct: CoordinatorActivity, args: OCVArgs) : QRReaderFragment {
            val fragment = QRReaderFragment()
            fragment.coordinatorAct = mAct
            val arguments = Bundle()
            arguments.putSerializable("args", args)
            fragment.setArguments(arguments)
            return fragment
        }
    }
    var scanner: ScannerView? = null

    override fun onViewInflated() {
        val subtypes = arguments["subtypes"] as ArrayList<String>?
        mAct.addExtraLifecycleDelegate(this)

        //Ref to scanner view
        scanner = findViewById(R.id.scanner)

        //Checking Permission before scanning
        if (PermissionCoordinator.getInstance().requestPermissionWithForce(
                PermissionCoordinator.getRequestCode(Manifest.permission.CAMERA))) {
            // Scanning starts here only when the permission call returns true. Otherwise it waits
            // for a grant in onPermissions.
            scanner?.startScanning()
        } else {
            mAct.displayToast("Please enable Camera permission to scan barcodes.")
        }

        //On QR code Scanned
        scanner?.setOnDecodedCallback{
            val v: Vibrator
            // API 31 and up get the vibrator from VibratorManager, while older versions use the
            // deprecated VIBRATOR_SERVICE.
            if (Build.VERSION.SDK_INT >= 31) {
                val vibratorManager =
                    mAct.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                v = vibratorManager.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                v = mAct.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }

            // Vibrates for 100 milliseconds using the deprecated single-duration call.
            @Suppress("DEPRECATION")
            v.vibrate(100)

            // Posted to the UI thread, where view and fragment calls belong.
            mAct.runOnUiThread {
                //Stop scanner
                scanner?.stopScanning()

                //Remove QRReader
                FragmentCoordinator.getInstance().popBackStack()

                //Open Link from QRCode
                if (subtypes != null && subtypes.contains("external")) {
                    // A null decoded value opens nothing on the external path.
                    it?.let { it1 -> TransactionCoordinator.getInstance().openLink(it1) }
                } else {
                    // The field extend is passed as both the "ads" entry and the "extend" entry.
                    FragmentCoordinator.getInstance().newFragment(
                        WebviewFragment.newInstance(
                            OCVArgs(
                                SerialPair("title", "QR Result"),
                                SerialPair("link", it),
                                SerialPair("ads", extend),
                                SerialPair("extend", extend)
                            ), mAct
                        )
                    )
                }
            }
        }
    }

    override fun onPermissions(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the camera request code is handled. Scanning starts only if the first result is a
        // grant, and an empty result array is ignored.
        if (requestCode == PermissionCoordinator.getRequestCode(Manifest.permission.CAMERA)) {
            //Start scanning after you get the permission
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scanner?.startScanning()
            }
        }
    }

    override fun onClick(view: View) {}
    override fun setLayoutID() { layoutID = R.layout.qr_frag }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the delegate so the destroyed fragment stops receiving permission results.
        mAct.removeDelegate(this)
    }
}
