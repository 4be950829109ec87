/*
 * Builds the "Tag Along" menu dialog with three choices. Each choice either opens a screen through
 * FragmentCoordinator or shows a smaller follow-up dialog. Starting a session asks for location
 * permission and checks that location is on before opening the map as the user's own view.
 * Following someone else opens the map with the session ID the user types in. Every path ends by
 * calling OCVDialog.dismiss.
 */
package com.norvario.core.features.tagalong

import android.Manifest
import android.content.pm.PackageManager
import android.util.Pair
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.LocationCoordinator
import com.norvario.core.dialog.DialogItem
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.utility.OCVArgs
import java.io.Serializable

class TagAlongDialog {
    fun init(coordinatorActivity: CoordinatorActivity) {

        // Creates the top dialog with a title argument and one DialogItem per choice; each item's
        // lambda runs when that choice is tapped.
        OCVDialog.createDialog(
            coordinatorActivity,
            OCVArgs("title", "Tag Along" as Serializable),

            DialogItem("Start a Session") {
                // Both coarse and fine location must be granted; if either is missing, both are
                // requested with request code 1.
                if (ContextCompat.checkSelfPermission(coordinatorActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(coordinatorActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // requestPermissions returns at once, so the location check below runs before
                    // the user has answered the prompt.
                    ActivityCompat.requestPermissions(coordinatorActivity, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), 1)
                }
                // Opens the session map only when LocationCoordinator reports location as on;
                // otherwise it shows a notice dialog.
                if (LocationCoordinator.getInstance().locationEnabled()) {
                    // The map fragment receives its title, UserView.SELF and an analytics ID
                    // inside OCVArgs.
                    FragmentCoordinator.getInstance().newFragment(
                        TagAlongMapFragment.newInstance(
                            OCVArgs(
                                Pair<String, Serializable>("title", "View Session"),
                                Pair<String, Serializable>("userView", UserView.SELF),
                                Pair<String, Serializable>("analyticsID", "tagAlongMap")
                            ),
                            coordinatorActivity)
                    )
                    OCVDialog.dismiss()
                } else {
                    // Inflated with no parent and shown as its own dialog; its only button closes
                    // it.
                    val dialogView = LayoutInflater.from(coordinatorActivity).inflate(R.layout.tag_along_location_not_enabled, null)
                    val btnDismiss : Button = dialogView.findViewById(R.id.btnDismiss)
                    OCVDialog.createDialog(coordinatorActivity, "Location Not Enabled", dialogView)
                    btnDismiss.setOnClickListener {
                        OCVDialog.dismiss()
                    }
                }
            },
            DialogItem("View Your Previous Sessions") {
                // Opens the list of earlier sessions that TagAlongTripsFragment reads from local
                // storage.
                FragmentCoordinator.getInstance().newFragment(
                    TagAlongTripsFragment.newInstance(
                        OCVArgs(Pair<String, Serializable>("title", "View Trips"), Pair<String, Serializable>("analyticsID", "tagAlongTrips")),
                        coordinatorActivity
                    )
                )
                OCVDialog.dismiss()
            },
            DialogItem("Tag Along with Someone Else") {
                // Inflates a form with an ID field and Submit and Cancel buttons, then shows it as
                // a separate dialog.
                val dialogView = LayoutInflater.from(coordinatorActivity).inflate(R.layout.tag_along_view_dialog, null)
                val input: EditText = dialogView.findViewById(R.id.etInputID)
                val submit : Button = dialogView.findViewById(R.id.btnSubmit)
                val cancel : Button = dialogView.findViewById(R.id.btnCancel)
                OCVDialog.createDialog(coordinatorActivity, "Session View Dialog", dialogView)
                submit.setOnClickListener {
                    // The ID is read when Submit is pressed and passed on exactly as typed, as the
                    // sessionId argument.
                    val enteredId : String = input.text.toString()
                    // Uses UserView.ELSE so the map shows another person's session rather than the
                    // user's own.
                    FragmentCoordinator.getInstance().newFragment(
                        TagAlongMapFragment.newInstance(
                            OCVArgs(
                                Pair<String, Serializable>("title", "View Someone"),
                                Pair<String, Serializable>("userView", UserView.ELSE),
                                Pair<String, Serializable>("sessionId", enteredId),
                                Pair<String, Serializable>("analyticsID", "tagAlongMap")
                            ),
                            coordinatorActivity
                        )
                    )
                    OCVDialog.dismiss()
                }
                cancel.setOnClickListener {
                    OCVDialog.dismiss()
                }
            }
        )
    }
}
