/*
 * Verifies a booth by checking a scanned barcode, or a typed PIN, against the "correctBarcode"
 * argument. On a match it sets correct and pops the fragment off the back stack. Scanning starts
 * right after inflation if camera permission is held, or later in onPermissions, which the
 * activity calls because the fragment registers itself as an extra lifecycle delegate. The scanner
 * callback passes each decoded string to barcodeVerification on the UI thread, while the PIN
 * dialog compares its input with the same argument value.
 */
package com.norvario.core.features.conference_booth_tracker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.norvario.core.R;
import com.norvario.core.base.CoordinatorActivity;
import com.norvario.core.base.OCVFragment;
import com.norvario.core.base.coordinators.FragmentCoordinator;
import com.norvario.core.base.coordinators.PermissionCoordinator;
import com.norvario.core.dialog.OCVDialog;
import com.norvario.core.transactions.ExtraLifecycleDelegate;
import com.norvario.core.utility.OCVArgs;

import de.klimek.scanner.ScannerView;

public class BarcodeReaderFragment extends OCVFragment implements ExtraLifecycleDelegate {

    Button pinButton;
    ScannerView scanner;
    /**
     * Set to true only on a successful barcode or PIN match, just before the fragment pops, and
     * never reset here.
     */
    public boolean correct;

    @Override
    public void onViewInflated() {
        // Registration lets onPermissions receive the camera permission result, and onDestroy
        // removes it again.
        mAct.addExtraLifecycleDelegate(this);
        pinButton = (Button) findViewById(R.id.pin_booth_button);

        scanner = (ScannerView) findViewById(R.id.barcode_scanner);
        // If permission is not yet granted, scanning waits for onPermissions to start it.
        if(PermissionCoordinator.Companion.getInstance().requestPermissionWithForce(PermissionCoordinator.Companion.getRequestCode(Manifest.permission.CAMERA))){
            scanner.startScanning();
        }
        else {
            mAct.displayToast("Please enable Camera permission to scan barcodes.");
        }


        scanner.setOnDecodedCallback(s -> {
            Vibrator v = (Vibrator) mAct.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                v.vibrate(100);
            }

            // Verification is posted to the UI thread because it shows toasts, restarts the
            // scanner and pops the back stack.
            mAct.runOnUiThread(() -> barcodeVerification(s));
        });

        pinButton.setOnClickListener(v -> {
            LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(mAct)
                    .inflate(R.layout.conference_booth_pin_dialog, null);
            OCVDialog.createDialog(mAct, "Verify PIN", dialogLayout);
            EditText input = dialogLayout.findViewById(R.id.pin_input_booth);

            Button submit = dialogLayout.findViewById(R.id.submit_pin_booth);
            submit.setOnClickListener(f -> {
                // The typed PIN must equal the stored barcode value exactly, so input with a
                // trailing space is rejected.
                if (input.getText().toString().equals(arguments.get("correctBarcode"))) {
                    OCVDialog.dismiss();
                    mAct.displayToast("PIN Successfully Verified");
                    correct = true;
                    FragmentCoordinator.Companion.getInstance().popBackStack();
                } else {
                    mAct.displayToast("Incorrect PIN");
                }
            });

        });
    }

    private void barcodeVerification(String s) {
        // Scanning stops on every decode; after "Incorrect Barcode" it restarts so another code
        // can be read.
        scanner.stopScanning();
        // Without a "correctBarcode" entry nothing follows the stop, so the scanner stays stopped.
        if (arguments.containsKey("correctBarcode")) {
            if (arguments.get("correctBarcode").equals(s)) {
                    correct = true;
                    FragmentCoordinator.Companion.getInstance().popBackStack();
            } else {
                mAct.displayToast("Incorrect Barcode");
                scanner.startScanning();
            }
        }
    }

    @Override
    public void onPermissions(int code, String[] permissions, int[] grantResults) {
        // Only the camera request code with a non-empty result is handled, and only its first
        // grant result is checked.
        if(code == PermissionCoordinator.Companion.getRequestCode(Manifest.permission.CAMERA) && grantResults.length > 0){
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // The scanner is still null if the result arrives before onViewInflated has
                // assigned it.
                if(scanner != null) {
                    scanner.startScanning();
                }
            }
        }
    }

    @Override
    public void setLayoutID() {
        layoutID = R.layout.barcode_frag;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAct.removeDelegate(this);
    }

    public static BarcodeReaderFragment newInstance(CoordinatorActivity act, OCVArgs args){
        BarcodeReaderFragment f = new BarcodeReaderFragment();
        f.setCoordinatorAct(act);
        Bundle bundle = new Bundle();
        // The OCVArgs travel in the fragment's argument bundle under the "args" key.
        bundle.putSerializable("args", args);
        f.setArguments(bundle);
        return f;
    }

}
