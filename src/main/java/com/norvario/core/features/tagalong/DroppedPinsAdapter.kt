/*
 * Shows a list of dropped pins as RecyclerView rows. Each row is a card with latitude, longitude,
 * date, battery level and a pin number. onCreateViewHolder looks up the card's text views once and
 * keeps them in a ViewHolder. onBindViewHolder then reorders the shared list in place and fills
 * those views for the requested position.
 */
package com.norvario.core.features.tagalong

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.norvario.core.R
import java.text.SimpleDateFormat
import java.util.Locale

class DroppedPinsAdapter(private val pinsList: MutableList<DroppedPin>) : RecyclerView.Adapter<DroppedPinsAdapter.ViewHolder>() {

    /**
     * Holds the text views found when the row was created, so binding does not search the layout
     * again.
     */
    class ViewHolder(val itemView: View, val tvLatitude : TextView, val tvLongitude : TextView, val tvDate : TextView, val tvPinNum : TextView, val tvBattery : TextView) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        /**
         * The cast needs the layout's root view to be a CardView; any other root type throws
         * ClassCastException.
         */
        val cv = LayoutInflater.from(parent.context).inflate(R.layout.tag_along_pin_item, parent, false) as CardView
        val tvLatitude : TextView = cv.findViewById(R.id.tvPinLatitude)
        val tvLongitude : TextView = cv.findViewById(R.id.tvPinLongitude)
        val tvDate : TextView = cv.findViewById(R.id.tvPinDate)
        val tvBattery : TextView = cv.findViewById(R.id.tvPinBattery)
        val tvPinNum : TextView = cv.findViewById(R.id.tvPinNum)

        return ViewHolder(cv, tvLatitude, tvLongitude, tvDate, tvPinNum, tvBattery)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        if (pinsList.size > 1) {
            // Sorts the caller's list in place, oldest date first, and only when there are at
            // least two pins.
            this.pinsList.sortBy { it.date}
        }

        pinsList.reverse()

        val pin = pinsList[position]

        // Formats to six decimal places using the default locale, so 12.3456789 becomes
        // "12.345679" and the decimal separator can differ by locale.
        holder.tvLatitude.text = String.format("%.6f", (pin.lat))
        holder.tvLongitude.text = String.format("%.6f", (pin.long))
        holder.tvDate.text = SimpleDateFormat("MM/dd HH:mm", Locale.ENGLISH).format(pin.date)
        holder.tvBattery.text = "${pin.batteryPercent}% Battery"
        // Numbers rows counting down, so with 5 pins position 0 shows 5 and position 4 shows 1.
        holder.tvPinNum.text = (pinsList.size - position).toString()

    }

    override fun getItemCount(): Int {
        return pinsList.size
    }
}
