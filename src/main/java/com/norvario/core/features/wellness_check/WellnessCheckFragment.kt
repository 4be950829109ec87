/*
 * Shows the wellness-check screen. It loads a WellnessCheckFeed by downloading it when the "feed"
 * argument is an https URL, or by parsing that argument as JSON otherwise, then builds the screen
 * on the UI thread. build() reads the saved history of WellnessCheckItem records from a private
 * file named from the package name and the feed string. It then shows either the list or
 * placeholder text from the feed, and wires buttons that push status, quiz, share-history and
 * detail fragments. Every one of those pushes registers a pop listener that reruns onViewInflated,
 * so the feed and history reload on return. onResume rereads the same file and rebuilds the list.
 */
package com.norvario.core.features.wellness_check

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.base.recycler.BaseAdapter
import com.norvario.core.base.recycler.BaseViewHolder
import com.norvario.core.error.OCVLog
import com.norvario.core.models.WellnessCheckFeed
import com.norvario.core.parsers.WellnessCheckController
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.ObjectInputStream
import java.io.Serializable
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Vector

class WellnessCheckFragment: OCVFragment() {

    /**
     * Set by getFeed. build and onResume dereference data!!.content!! when the history is empty,
     * so both rely on it being filled first.
     */
    var data: WellnessCheckFeed? = null
    /**
     * Replaced by each cache read. After a read it is never null, because an empty Vector is
     * substituted, and it is the list handed to the adapter.
     */
    var items: Vector<WellnessCheckItem>? = Vector<WellnessCheckItem>()
    /**
     * Set on the first build. onResume checks it so it doesn't fill placeholder text from data
     * before a feed exists.
     */
    var loaded = false

    val todaysStatus: Button by lazy { findViewById(R.id.todays_wellness_check) }
    val completeWellnessCheck: Button by lazy { findViewById(R.id.complete_wellness_check) }
    val shareHistory: Button by lazy { findViewById(R.id.wellness_share_history)}

    val twoButtons: LinearLayout by lazy { findViewById(R.id.wellness_check_buttons) }
    val placeholderImage: AppCompatImageView by lazy { findViewById(R.id.wellness_placeholder_image)}
    val placeholder: AppCompatTextView by lazy { findViewById(R.id.wellness_placeholder)}
    val placeholderTitle: AppCompatTextView by lazy { findViewById(R.id.wellness_placeholder_title)}
    val recyclerView: RecyclerView by lazy { findViewById(R.id.wellness_history) }
    /**
     * The same manager instance is reattached to the recycler on every buildRecyclerView call.
     */
    val linearLayoutManager: LinearLayoutManager = LinearLayoutManager(mAct)
    private var adapter: BaseAdapter<WellnessCheckButtonViewHolder, WellnessCheckItem>? = null

    /**
     * Shared coordinator used to push child fragments and to register the listeners that fire when
     * they pop.
     */
    val fragmentCoordinator = FragmentCoordinator.getInstance()

    companion object {
        // Attaches the coordinator activity and stores the serialized args in the fragment's
        // bundle under "args".
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity)
                : BaseFragment {
            val fragment = WellnessCheckFragment()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    override fun setLayoutID() {
        layoutID = R.layout.wellness_check_frag
    }
    /**
     * Clicks are handled by the listeners set in build, not here.
     */
    override fun onClick(v: View) { }
    /**
     * Also rerun whenever a pushed child fragment pops. It shows the spinner that build or the
     * error path later stops.
     */
    override fun onViewInflated() {
        mAct.startLoading()
        val feed = arguments.get("feed") as String
        getFeed(feed)
    }

    private fun getFeed(url: String){
        if (url.startsWith("https://")) {
            WellnessCheckController(mAct).download(url,
                object: ReturnDelegate<WellnessCheckFeed>{
                    override fun receive(value: WellnessCheckFeed?) {
                        // A null feed is routed to error(), which logs it and stops the spinner
                        // without building.
                        if (value != null) {
                            data = value

                            // build touches views, so it is posted to the UI thread rather than
                            // run in this callback.
                            val runnable = Runnable { build() }
                            mAct.runOnUiThread(runnable)
                        }
                        else error("WellnessCheckFeed Request Returned Null")
                    }
                    override fun error(error: String) {
                        OCVLog.e("Acme - Key not found", error)
                        mAct.runOnUiThread { mAct.stopLoading() }
                    }
                })
        }
        else {
            try {
                val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
                val jsonAdapter = moshi.adapter(WellnessCheckFeed::class.java)
                // The whole argument string is the JSON document. A parse failure is caught below,
                // which stops the spinner; the screen is never built and data keeps its earlier value.
                data = jsonAdapter.fromJson(url)

                if (data != null) {
                    val runnable = Runnable { build() }
                    mAct.runOnUiThread(runnable)
                }
            } catch (e: Exception) { mAct.stopLoading() }
        }
    }

    /**
     * Marks the fragment loaded, reads the cached history, picks list or placeholder, creates the
     * adapter, wires every button, and finally stops the spinner started in onViewInflated.
     */
    private fun build() {
        loaded = true
        val feed = arguments.get("feed") as String

        val transactionCoordinator = TransactionCoordinator.getInstance()
        // Example: package "com.x" with feed "a b" gives "com.x_WellnessCheck_a+b", since
        // URLEncoder encodes a space as "+". onResume builds the identical name.
        val fileName = (transactionCoordinator.activity.packageName
                + "_" + URLEncoder.encode("WellnessCheck", "UTF-8")
                + "_" + URLEncoder.encode(feed, "UTF-8"))

        // A missing or unreadable cache leaves the history empty
        items = try {
            transactionCoordinator.activity.openFileInput(fileName).use { fis ->
                ObjectInputStream(fis).use {
                    val saved = it.readObject()
                    // readObject returns Any, so a stored object that is not a Vector is turned
                    // into an exception and handled by the catch. The cast below does not check
                    // element types.
                    if (saved !is Vector<*>) {
                        throw ClassCastException("Expected " + Vector::class + ", found " + saved::class)
                    } else {
                        saved as Vector<WellnessCheckItem>
                    }
                }
            }
        } catch (e: Exception) {
            // Reached for a missing file, a deserialization failure or the type mismatch above. It
            // logs at debug level and yields null.
            OCVLog.d("Acme - Caching Error","Couldn't read cache for ${URLEncoder.encode("WellnessCheck")}_${URLEncoder.encode(feed)}")
            null
        }
        // Normalizes null or empty to a fresh Vector so later code and the adapter always get a
        // non-null list.
        if(items.isNullOrEmpty()) items = Vector()

        linearLayoutManager.isSmoothScrollbarEnabled = true

        if(!items.isNullOrEmpty()){
            placeholderImage.visibility = View.GONE
            placeholderTitle.visibility = View.GONE
            placeholder.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
        else {
            placeholderImage.visibility = View.VISIBLE
            // Placeholder strings from the feed are rendered as HTML. This path needs data.content
            // to be non-null.
            placeholderTitle.text = Html.fromHtml(data!!.content!!.wellnessCheckHistoryPlaceholderTitle)
            placeholderTitle.visibility = View.VISIBLE
            placeholder.text = Html.fromHtml(data!!.content!!.wellnessCheckHistoryPlaceholder)
            placeholder.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        }

        // Created after items is assigned so the adapter receives the freshly read Vector.
        buildRecyclerView()

        // Of the shared two-button bar, the top button is hidden and the bottom one is repurposed
        // to share the feature.
        val topButton = twoButtons.findViewById<Button>(R.id.wellness_check_top_button)
        val bottomButton = twoButtons.findViewById<Button>(R.id.wellness_check_bottom_button)
        bottomButton.text = "Share This Feature"
        topButton.visibility = View.GONE

        bottomButton.setOnClickListener {
            mAct.share("Check out the Wellness Check feature to record and share your daily wellness checks")
        }

        // Today's status gets the current history along with the feed data, the title and the feed
        // string.
        todaysStatus.setOnClickListener {
            val args = OCVArgs(
                SerialPair("title", arguments.get("title")),
                SerialPair("items", items),
                SerialPair("data", data),
                SerialPair("feed", arguments.get("feed"))
            )

            val statusFragment = WellnessCheckStatusFragment.newInstance(args, mAct)
            // The listener is registered before the push, so popping back reruns onViewInflated
            // and reloads both feed and history.
            fragmentCoordinator.addOnFragmentPoppedListener({ onViewInflated() }, statusFragment)
            fragmentCoordinator.newFragment(statusFragment)
        }
        // The quiz receives no history, only the title, data and feed.
        completeWellnessCheck.setOnClickListener {
            val args = OCVArgs(
                SerialPair("title", arguments.get("title")),
                SerialPair("data", data),
                SerialPair("feed", arguments.get("feed"))
            )

            val quizFragment = WellnessCheckQuizFragment.newInstance(args, mAct)
            fragmentCoordinator.addOnFragmentPoppedListener({ onViewInflated() }, quizFragment)
            fragmentCoordinator.newFragment(quizFragment)
        }
        shareHistory.setOnClickListener {
            // Opens share-history only when at least one record exists; otherwise it shows a
            // toast.
            if (!items.isNullOrEmpty()){
                val args = OCVArgs(
                    SerialPair("title", arguments.get("title")),
                    SerialPair("data", data),
                    SerialPair("items", items),
                    SerialPair("feed", arguments.get("feed"))
                )
                val shareHistoryFragment =
                    WellnessShareHistoryFragment.newInstance(args, mAct)
                fragmentCoordinator.addOnFragmentPoppedListener(
                    { onViewInflated() },
                    shareHistoryFragment)
                fragmentCoordinator.newFragment(shareHistoryFragment)
            }
            else mAct.displayToast("Complete a Wellness Check first!")
        }
        // Paired with startLoading in onViewInflated; reached only after all views are set up.
        mAct.stopLoading()
    }

    /**
     * Builds a new adapter over the current items on each call. Both build and onResume call it.
     */
    private fun buildRecyclerView(){

        recyclerView.layoutManager = linearLayoutManager

        adapter = object : BaseAdapter<WellnessCheckButtonViewHolder, WellnessCheckItem>(mAct,
            recyclerView, items, R.layout.wellness_check_item){

            override fun onBind(holder: WellnessCheckButtonViewHolder?, item: WellnessCheckItem?, position: Int) {
                // "MMMM d, yyyy" gives the full month name, an unpadded day and a four-digit year.
                // Locale.ENGLISH keeps month names in English whatever the device locale.
                val df = SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH)
                holder!!.date!!.text = df.format(item!!.date)

                // "h:mm aaa" gives 12-hour time with an AM/PM marker, for example 9:05 PM.
                val df2 = SimpleDateFormat("h:mm aaa", Locale.ENGLISH)
                holder.time!!.text = df2.format(item.date)

                // A true result shows the healthcare icon, the contact message and a red-bordered
                // card. A false result shows the checkmark and the card's original background.
                if(item.result) {
                    Glide.with(mAct as FragmentActivity)
                        .load(R.drawable.ic_wellness_check_healthcare)
                        .apply(RequestOptions().fitCenter())
                        .into(holder.image!!)
                    holder.result!!.text = "Contact your healthcare provider"
                    holder.card!!.setBackgroundResource(R.drawable.wellness_cardview_border_red)
                }
                else {
                    holder.image!!.setImageResource(R.drawable.ic_wellness_checkmark)
                    holder.result!!.text = "No Test Needed"
                    // Holders are recycled, so the background saved in bindViews is restored.
                    // Without this a reused row could keep the red border from an earlier item.
                    holder.card!!.background = holder.defaultBackground
                }

                // Tapping a row opens the detail fragment for that one item.
                holder.card!!.setOnClickListener {
                    val args = OCVArgs(
                        SerialPair("title", arguments.get("title")),
                        SerialPair("item", item),
                        SerialPair("feed", arguments.get("feed"))
                    )

                    val detailFragment = WellnessCheckDetailFragment.newInstance(args, mAct)
                    fragmentCoordinator.addOnFragmentPoppedListener({ onViewInflated() }, detailFragment)
                    fragmentCoordinator.newFragment(detailFragment)
                }
            }

            // Creates the row view through the adapter's getView and wraps it in the holder, whose
            // bindViews fills the fields.
            override fun instantiateViewHolder(parent: ViewGroup, viewType: Int): WellnessCheckButtonViewHolder {
                val view = getView(parent)
                return WellnessCheckButtonViewHolder(view)
            }
        }
    }

    /**
     * Rereads the cache file on every resume so records saved while another fragment was on top
     * appear. On the first resume, before build runs, only the list is rebuilt.
     */
    override fun onResume() {
        super.onResume()
        val feed = arguments.get("feed") as String

        val transactionCoordinator = TransactionCoordinator.getInstance()
        val fileName = (transactionCoordinator.activity.packageName
                + "_" + URLEncoder.encode("WellnessCheck", "UTF-8")
                + "_" + URLEncoder.encode(feed, "UTF-8"))

        // A missing or unreadable cache leaves the history empty
        items = try {
            transactionCoordinator.activity.openFileInput(fileName).use { fis ->
                ObjectInputStream(fis).use {
                    val saved = it.readObject()
                    if (saved !is Vector<*>) {
                        throw ClassCastException("Expected " + Vector::class + ", found " + saved::class)
                    } else {
                        saved as Vector<WellnessCheckItem>
                    }
                }
            }
        } catch (e: Exception) {
            OCVLog.d("Acme - Caching Error","Couldn't read cache for ${URLEncoder.encode("WellnessCheck")}_${URLEncoder.encode(feed)}")
            null
        }
        if(items.isNullOrEmpty()) items = Vector()

        // Before the first build, data may still be null, and the placeholder branch would throw
        // on data!!.
        if(loaded){
            if(!items.isNullOrEmpty()){
                placeholderImage.visibility = View.GONE
                placeholderTitle.visibility = View.GONE
                placeholder.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
            }
            else {
                placeholderImage.visibility = View.VISIBLE
                placeholderTitle.text = Html.fromHtml(data!!.content!!.wellnessCheckHistoryPlaceholderTitle)
                placeholderTitle.visibility = View.VISIBLE
                placeholder.text = Html.fromHtml(data!!.content!!.wellnessCheckHistoryPlaceholder)
                placeholder.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            }
        }

        // Runs whether or not loaded is set, so the list always reflects the latest read.
        buildRecyclerView()
    }

    /**
     * Row views for one history record. The fields stay null until bindViews runs.
     */
    class WellnessCheckButtonViewHolder(itemView: View) : BaseViewHolder(itemView) {

        var image: ImageView? = null
        var date: AppCompatTextView? = null
        var time: AppCompatTextView? = null
        var result: AppCompatTextView? = null
        var card: CardView? = null
        var defaultBackground: Drawable? = null

        override fun bindViews() {
            image = findViewById(R.id.wellness_item_image)
            date =findViewById(R.id.wellness_item_date)
            time =findViewById(R.id.wellness_item_time)
            result =findViewById(R.id.wellness_item_result)
            card =findViewById(R.id.wellness_check_item)
            // Captured once at bind time so onBind can undo the red border when this holder shows
            // a different item.
            defaultBackground = card?.background
        }
    }

    /**
     * One completed check, stored as an element of the cached Vector. Its lateinit fields must be
     * set before equals, hashCode or display, or access throws
     * UninitializedPropertyAccessException.
     */
    class WellnessCheckItem: Serializable {
        lateinit var date: Date
        var result: Boolean = false
        lateinit var summary: String
        lateinit var secondaryTitle: String
        lateinit var secondary: String
        lateinit var responses: Vector<WellnessCheckResponse>
        var notes: String = ""

        /**
         * Two items are equal only if they are the same class and all seven fields match.
         * responses is compared as a Vector, element by element in order.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as WellnessCheckItem

            return (date == other.date &&
                    result == other.result &&
                    summary == other.summary &&
                    secondaryTitle == other.secondaryTitle &&
                    secondary == other.secondary &&
                    responses == other.responses &&
                    notes == other.notes)
        }

        /**
         * Combines field hashes with the usual 31 multiplier. Every value it reads also takes part
         * in equals, so equal items hash alike.
         */
        override fun hashCode(): Int {
            var result1 = date.hashCode()
            result1 = 31 * result1 + result1.hashCode()
            result1 = 31 * result1 + summary.hashCode()
            result1 = 31 * result1 + secondaryTitle.hashCode()
            result1 = 31 * result1 + secondary.hashCode()
            result1 = 31 * result1 + responses.hashCode()
            result1 = 31 * result1 + notes.hashCode()
            return result1
        }
    }

    /**
     * A question paired with the answers chosen for it. Serializable so it can be stored inside a
     * WellnessCheckItem.
     */
    class WellnessCheckResponse(questionIn: String, choicesIn: Vector<String>): Serializable {
        var question: String = questionIn
        var choices: Vector<String> = choicesIn

        /**
         * Example: question "Symptoms?" with choices Cough and Fever gives "Symptoms?\n- Cough\n-
         * Fever". With no choices the result is an empty string and the question is dropped.
         */
        override fun toString(): String {
            if(choices.size == 0) return ""
            var response = question
            for(choice: String in choices) response += "\n- $choice"
            return response
        }

        /**
         * Equal when the class matches and both question and choices match. choices are compared
         * in order.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as WellnessCheckResponse

            return (question == other.question &&
                    choices == other.choices)
        }

        override fun hashCode(): Int {
            var result = question.hashCode()
            result = 31 * result + choices.hashCode()
            return result
        }
    }
}
