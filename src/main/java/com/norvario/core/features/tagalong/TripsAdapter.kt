/*
 * Shows saved tag-along trips as clickable cards in a RecyclerView and offers options for each
 * trip. Tapping a card opens a dialog with three items. One opens the trip in a map fragment. One
 * shares its session id through a plain-text send intent, but only while the last pin is at most
 * seven days old. One deletes the trip after confirmation, which changes tripList, notifies the
 * adapter and rewrites the whole remaining list to tagAlong.txt by Java serialization.
 */
package com.norvario.core.features.tagalong

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.dialog.DialogItem
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.utility.OCVArgs
import java.io.File
import java.io.FileOutputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * tripList is the same list that removeAt edits and saves, so the rows on screen and the saved
 * file stay in step.
 */
class TripsAdapter(private var tripList: MutableList<Trip>, val context: Context?) :
    RecyclerView.Adapter<TripsAdapter.ViewHolder>() {

    class ViewHolder(
        val itemView: View, val clTripItem: ConstraintLayout, val tvDate: TextView,
        val tvTime: TextView, val tvSessionID: TextView, val ivViewSession: ImageView
    ) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val cardView = LayoutInflater.from(parent.context)
            .inflate(R.layout.tag_along_trip_item, parent, false) as CardView

        return ViewHolder(
            itemView = cardView, clTripItem = cardView.findViewById(R.id.clTripItem),
            tvDate = cardView.findViewById(R.id.tvDate), tvTime = cardView.findViewById(R.id.tvTime),
            tvSessionID = cardView.findViewById(R.id.tvSessionID),
            ivViewSession = cardView.findViewById(R.id.ivViewSession)
        )
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currTrip: Trip = tripList[position]
        holder.tvDate.text = "Session Start Date: " + currTrip.date
        holder.tvTime.text = currTrip.time
        holder.tvSessionID.text = "Session ID: " + currTrip.sessionID
        // When context is null, the safe call passes null and the chevron image is cleared.
        holder.ivViewSession.setImageDrawable(context?.getDrawable(R.drawable.chevron_right))

        holder.clTripItem.setOnClickListener {
            // The click handlers need the adapter's context to be a CoordinatorActivity, because
            // the dialog, the fragment coordinator and the share intent all use it as one.
            val activity = context as CoordinatorActivity
            OCVDialog.createDialog(activity, OCVArgs("title", "Trip Options"),
                DialogItem("Session View") {
                    // The map fragment gets the trip itself as a Serializable argument, with
                    // UserView.PREVIOUS marking it as a past session.
                    FragmentCoordinator.getInstance().newFragment(
                        TagAlongMapFragment.newInstance(
                            OCVArgs(
                                Pair<String, Serializable>("title", "View Session"),
                                Pair<String, Serializable>("userView", UserView.PREVIOUS),
                                Pair<String, Serializable>("currTrip", currTrip)
                            ),
                            this@TripsAdapter.context as CoordinatorActivity
                        ) as Fragment
                    )
                    OCVDialog.dismiss()
                },
                DialogItem("Share Session") {
                    // Sessions can only be shared within 7 days of the last dropped pin
                    val timeDiff = Date().time - currTrip.pins[currTrip.pins.size - 1].date.time
                    // DAYS.convert drops any partial day, so a gap of 7 days 23 hours counts as 7
                    // and can be shared, while 8 days cannot. The check reads the last pin, so the
                    // trip must have at least one pin.
                    if(TimeUnit.DAYS.convert(timeDiff, TimeUnit.MILLISECONDS) <= 7L) {
                        shareSessionId(activity, currTrip)
                    }
                    else {
                        OCVDialog.createAlertDialog(activity, "This session has expired and cannot be shared.")
                    }
                    OCVDialog.dismiss()
                },
                DialogItem("Delete Trip") {
                    OCVDialog.createAlertDialog(activity,
                        "Are you sure you want to delete this trip?") {
                        // removeAt runs only inside the alert's callback, so the trip is deleted
                        // only after the user confirms.
                        removeAt(position)
                    }
                    OCVDialog.dismiss()
                }
            )
        }
    }

    override fun getItemCount() = tripList.size

    /**
     * The list is changed and the adapter notified before the file is rewritten, so the saved file
     * always holds the list as it is after the removal.
     */
    private fun removeAt(position: Int) {
        tripList.removeAt(position)
        notifyItemRemoved(position)
        // Rebinding the rows from position onward refreshes the position that each row's click
        // handler captured. For example, after index 1 of 4 is removed, the old index 2 rebinds as
        // 1.
        notifyItemRangeChanged(position, tripList.size)

        // The file is overwritten as a whole each time rather than appended to.
        val fileName = (context?.filesDir?.path + "/tagAlong.txt")
        val file = File(fileName)
        val fileOutputStream = FileOutputStream(file)
        val objectOutputStream = ObjectOutputStream(fileOutputStream)
        objectOutputStream.writeObject(tripList)
        objectOutputStream.close()
    }

    /**
     * The message carries the app name, a store link built from app_id, and the session id that
     * another user enters to tag along.
     */
    private fun shareSessionId(context: CoordinatorActivity, trip: Trip) {
        val shareIntent = Intent()
        val body = "\n\nYou can tag along with me from the "+
                 context.resources.getString(R.string.app_name) + " app by downloading " +
                "it from here: \nhttps://apps.example/share/${context.getString(R.string.app_id)}" +
                "\n\nUse the Tag Along feature and input this id to tag along with me: \n" +
                trip.sessionID
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Tag Along with Me: $body")
        shareIntent.type = "text/plain"
        context.startActivity(shareIntent)
    }
}
