/*
 * Runs a wellness questionnaire one question at a time, then scores it and records the outcome.
 * onViewInflated reads the feed from the arguments, gives each question a null response slot and a
 * 0.0 score slot, and calls bind, which shows the current question and rebuilds the choice
 * adapter. Card clicks go to onCheckboxClicked for multi-select questions or onCheckmarkClicked
 * for single-select ones; each updates the checked flags and the unlocked gate on the top button.
 * The top button stores the current question's score and response and moves on. After the last
 * question, showResults compares the summed scores with the feed threshold, adds the result to the
 * front of the cached history and opens the detail screen.
 */
package com.norvario.core.features.wellness_check

import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.base.recycler.BaseAdapter
import com.norvario.core.base.recycler.BaseViewHolder
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.models.WellnessCheckChoice
import com.norvario.core.models.WellnessCheckFeed
import com.norvario.core.models.WellnessCheckQuestion
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import net.steamcrafted.materialiconlib.MaterialIconView
import java.util.Date
import java.util.Vector

/**
 * bind, the click handlers and the button listeners all share the fields below, and currentIndex
 * picks the question that each of them acts on.
 */
class WellnessCheckQuizFragment : OCVFragment() {

    /**
     * The record that showResults fills in and caches. After onViewInflated its responses field
     * refers to the same vector as currentQuizItemResponses, so a write through either name is
     * seen through the other.
     */
    val currentQuizItem: WellnessCheckFragment.WellnessCheckItem = WellnessCheckFragment.WellnessCheckItem()
    /**
     * Holds one slot per question, and each slot stays null until the top button stores that
     * question's response.
     */
    val currentQuizItemResponses: Vector<WellnessCheckFragment.WellnessCheckResponse?> = Vector()

    val questionTitle: AppCompatTextView by lazy {
        findViewById<AppCompatTextView>(R.id.wellness_quiz_title)
    }
    val questionContent: AppCompatTextView by lazy {
        findViewById<AppCompatTextView>(R.id.wellness_quiz_content)
    }
    val recyclerView: RecyclerView by lazy {
        findViewById<RecyclerView>(R.id.wellness_quiz_choices)
    }
    val scrollView: NestedScrollView by lazy {
        findViewById<NestedScrollView>(R.id.wellness_quiz_text_scrollview)
    }
    val twoButtons: LinearLayout by lazy {
        findViewById<LinearLayout>(R.id.wellness_check_buttons)
    }
    lateinit var data: WellnessCheckFeed
    lateinit var topButton: Button
    lateinit var bottomButton: Button
    lateinit var questions: List<WellnessCheckQuestion>
    /**
     * Holds each question's score by index, and showResults adds them up.
     */
    lateinit var scoreArray: Vector<Double>

    private var adapter: BaseAdapter<WellnessCheckQuizHolder, WellnessCheckChoice>? = null
    var choices = Vector<WellnessCheckChoice>()
    /**
     * Index into questions of the question on screen. The top button increases it and the bottom
     * button decreases it.
     */
    var currentIndex: Int = 0
    /**
     * Starts as true and is overwritten only when a question sets multi, so a question without
     * that flag keeps the previous question's mode.
     */
    var questionMulti: Boolean = true
    /**
     * Controls the top button. When false, a click shows an alert instead of advancing. Alpha 0.5
     * goes with false and 1.0 with true.
     */
    var unlocked: Boolean = true

    override fun setLayoutID() {
        layoutID = R.layout.wellness_check_quiz_frag
    }

    override fun onViewInflated() {
        data = (arguments!!.get("data")) as WellnessCheckFeed
        questions = data.questions as List<WellnessCheckQuestion>
        // The slots are filled with nulls so that the indexed set at the top button works, since a
        // Vector can only set an index below its size.
        for(index in 0 until questions.size) {
            currentQuizItemResponses.add(null)
        }
        currentQuizItem.responses = currentQuizItemResponses as Vector<WellnessCheckFragment.WellnessCheckResponse>
        // The constructor argument only reserves capacity and the size stays 0, so the loop below
        // adds one 0.0 per question. With three questions the result is [0.0, 0.0, 0.0], which
        // makes the indexed writes in the button listeners valid.
        scoreArray = Vector(questions.size)
        for (item in questions) scoreArray.add(0.0)
        // Both buttons are looked up inside the button row before bind runs, because bind sets
        // their visibility and listeners.
        bottomButton = twoButtons.findViewById(R.id.wellness_check_bottom_button)
        topButton = twoButtons.findViewById(R.id.wellness_check_top_button)
        bind()
    }

    override fun onClick(v: View?) {

    }

    fun bind() {
        // The back button is hidden on the first question, so currentIndex can never be decreased
        // below 0.
        if (currentIndex == 0) this.bottomButton.visibility = View.GONE else this.bottomButton.visibility = View.VISIBLE
        questionTitle.text = Html.fromHtml(questions[currentIndex].question)
        questionContent.text = Html.fromHtml(questions[currentIndex].content)
        if (questions[currentIndex].multi != null) questionMulti = questions[currentIndex].multi!!
        // When a question has no choices list, the previous question's choices vector is kept, so
        // its size carries over into this question's lock state. Checked flags start cleared.
        if (questions[currentIndex].choices != null) choices = Vector(questions[currentIndex].choices!!)
        for (choice in choices) choice.checked = false
        scrollView.smoothScrollTo(0, 0)
        // A question with choices starts locked until one is checked. A question with zero choices
        // starts unlocked, so the top button can advance at once with an empty response.
        if (choices.size != 0) {
            this.topButton.alpha = 0.5F
            unlocked = false
        } else {
            this.topButton.alpha = 1.0F
            unlocked = true
        }
        // Every bind builds a new layout manager and adapter, so the list always shows the choices
        // vector that belongs to the current question.
        val manager = LinearLayoutManager(mAct)
        manager.isSmoothScrollbarEnabled = true
        recyclerView.layoutManager = manager
        adapter = object : BaseAdapter<WellnessCheckQuizHolder, WellnessCheckChoice>(mAct, recyclerView, choices, R.layout.wellness_check_quiz_item) {
            override fun instantiateViewHolder(parent: ViewGroup?, viewType: Int): WellnessCheckQuizHolder {
                val view = this.getView(parent)
                return WellnessCheckQuizHolder(view)
            }

            override fun onBind(holder: WellnessCheckQuizHolder?, item: WellnessCheckChoice?, position: Int) {
                holder!!.answer!!.text = Html.fromHtml(item!!.title)
                // For multi-select, the answer text ends at the checkbox and is left-aligned. For
                // single-select, the checkbox is hidden and the text stretches to the container's
                // end, centred by a 0.5 bias.
                if(questionMulti) {
                    val constraintSet = ConstraintSet()
                    constraintSet.clone(holder.constraintLayout)
                    constraintSet.connect(R.id.wellness_quiz_answer, ConstraintSet.END, R.id.wellness_quiz_checkbox, ConstraintSet.START)
                    constraintSet.setHorizontalBias(R.id.wellness_quiz_answer, 0.0F)
                    constraintSet.applyTo(holder.constraintLayout)
                    holder.answer!!.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                } else {
                    holder.checkbox!!.visibility = View.GONE
                    val constraintSet = ConstraintSet()
                    constraintSet.clone(holder.constraintLayout)
                    constraintSet.connect(R.id.wellness_quiz_answer, ConstraintSet.END, R.id.wellness_quiz_item_constraint, ConstraintSet.END)
                    constraintSet.setHorizontalBias(R.id.wellness_quiz_answer, 0.5F)
                    constraintSet.applyTo(holder.constraintLayout)
                }
                // The listener keeps the position from bind time, and the handlers use it to find
                // the holder and the choice.
                holder.card!!.setOnClickListener {
                    if (questionMulti) {
                        // The card flips the checkbox itself, so onCheckboxClicked reads the state
                        // after the toggle.
                        holder.checkbox!!.isChecked = !holder.checkbox!!.isChecked
                        this@WellnessCheckQuizFragment.onCheckboxClicked(this@WellnessCheckQuizFragment.recyclerView, position)
                    } else {
                        this@WellnessCheckQuizFragment.onCheckmarkClicked(this@WellnessCheckQuizFragment.recyclerView, position)
                    }
                }
            }

            init {
                // These button listeners are reassigned each time the adapter is built; each
                // assignment replaces the last, so they act on the current index at click time.
                bottomButton.setOnClickListener {
                    // Clears the score of the question being left and then steps back. The earlier
                    // question's score stays until the top button recomputes it there.
                    scoreArray[currentIndex] = 0.0
                    currentIndex -= 1
                    this@WellnessCheckQuizFragment.bind()
                }
                topButton.setOnClickListener {
                    if (!unlocked) {
                        OCVDialog.createAlertDialog(this@WellnessCheckQuizFragment.mAct, "No Answer Selected", "You must select an answer before continuing")
                    } else {
                        var healthProviderScores = Vector<String>()
                        // The slot is reset before summing, so answering a question again after
                        // going back does not count it twice. For example, checked choices worth
                        // 1.0 and 2.0 give 3.0, and both titles are recorded.
                        scoreArray[currentIndex] = 0.0
                        for (i in 0 until choices.size) {
                            if (choices[i].checked) {
                                scoreArray[currentIndex] += choices[i].healthProviderScore
                                healthProviderScores.add(choices[i].title)
                            }
                        }
                        // The response holds the question text and the titles of the checked
                        // choices. The list is empty when nothing was checked.
                        currentQuizItemResponses[currentIndex] = WellnessCheckFragment.WellnessCheckResponse(questions[currentIndex].question!!, healthProviderScores)
                        currentIndex += 1
                        // After the last question, currentIndex equals questions.size, so the
                        // results are shown instead of binding again.
                        if (currentIndex < questions.size) this@WellnessCheckQuizFragment.bind() else this@WellnessCheckQuizFragment.showResults(currentQuizItem)
                    }
                }
            }

        }
    }

    /**
     * Multi-select handler. Checking a box marks the choice, gives the card a green border and
     * unlocks. Unchecking scans the other choices and stays unlocked if any is still checked. For
     * example, with two checked, unchecking one finds the other and returns with unlocked still
     * true; with only one checked, unchecking it locks the button again.
     */
    fun onCheckboxClicked(recycler: RecyclerView, position: Int) {
        val holder: WellnessCheckQuizHolder = recycler.findViewHolderForAdapterPosition(position) as WellnessCheckQuizHolder
        if (holder.checkbox!!.isChecked) {
            holder.card!!.setBackgroundResource(R.drawable.wellness_cardview_border_green)
            choices[position].checked = true
            this@WellnessCheckQuizFragment.topButton.alpha = 1.0F
            unlocked = true
        } else {
            holder.card!!.setBackgroundResource(R.drawable.wellness_cardview_border_white)
            choices[position].checked = false
            for (i in 0 until choices.size) {
                if (choices[i].checked) {
                    this@WellnessCheckQuizFragment.topButton.alpha = 1.0F
                    unlocked = true
                    return
                }
            }
            this@WellnessCheckQuizFragment.topButton.alpha = 0.5F
            unlocked = false
        }
    }

    /**
     * Single-select handler. It visits every position and casts the holder found for each one, so
     * it relies on every choice having a laid-out view holder.
     */
    fun onCheckmarkClicked(recycler: RecyclerView, position: Int) {
        // Reads the checked flag from the choices vector. The Vector copy holds the same choice
        // references as the question, so both see the same flag as long as the elements are objects.
        val questionChoiceBoolean = choices[position].checked
        for (i in 0 until choices.size) {
            val holder = recycler.findViewHolderForAdapterPosition(i) as WellnessCheckQuizHolder
            if (i == position) { // If the actual item clicked
                if (questionChoiceBoolean) { // If that item's boolean is already set to true, then this was a deselect click
                    holder.card!!.setBackgroundResource(R.drawable.wellness_cardview_border_white)
                    holder.checkmark!!.visibility = View.GONE
                    choices[i].checked = false
                    this@WellnessCheckQuizFragment.topButton.alpha = 0.5F
                    unlocked = false
                } else { // otherwise this was a select click
                    holder.card!!.setBackgroundResource(R.drawable.wellness_cardview_border_green)
                    holder.checkmark!!.visibility = View.VISIBLE
                    choices[position].checked = true
                    this@WellnessCheckQuizFragment.topButton.alpha = 1.0F
                    unlocked = true
                }
            } else if (!questionChoiceBoolean) { // The clicked item is being selected, so clear every other item
                holder.card!!.setBackgroundResource(R.drawable.wellness_cardview_border_white)
                holder.checkmark!!.visibility = View.GONE
                choices[i].checked = false
            }
        }
    }

    /**
     * Stamps the item with the current time, decides the outcome, fills in the texts that match
     * it, drops empty responses and stores the item before navigating.
     */
    private fun showResults(quizItem: WellnessCheckFragment.WellnessCheckItem) {
        quizItem.date = Date()
        val totalScore = scoreArray.sum()
        // The result is true when the total meets or passes healthProviderSum. For example, a
        // total of 3.0 against a threshold of 3.0 gives true and picks the contact-provider texts.
        quizItem.result = totalScore >= data.healthProviderSum
        if (quizItem.result) {
            quizItem.summary = data.content!!.contactHealthcareProvider_Summary!!
            quizItem.secondaryTitle = data.content!!.contactHealthcareProvider_SecondaryTitle!!
            quizItem.secondary = data.content!!.contactHealthcareProvider_Secondary!!
        } else {
            quizItem.summary = data.content!!.noTestNeeded_Summary!!
            quizItem.secondaryTitle = data.content!!.noTestNeeded_SecondaryTitle!!
            quizItem.secondary = data.content!!.noTestNeeded_Secondary!!
        }
        // Walks backwards so that removeAt never shifts an index still to be visited. It drops
        // responses with no chosen titles, such as those for questions without choices.
        for(i in quizItem.responses.size-1 downTo 0) {
            if(quizItem.responses[i].choices.size == 0) {
                quizItem.responses.removeAt(i)
            }
        }
        // Prepend this result to the cached history for the feed
        var itemsCache: Vector<WellnessCheckFragment.WellnessCheckItem>? = TransactionCoordinator.getInstance().load("WellnessCheck", arguments!!.get("feed") as String)
        // A missing or empty cache is replaced by a new vector, and inserting at index 0 keeps the
        // newest result first.
        if(itemsCache == null || itemsCache.isEmpty()) itemsCache = Vector()
        itemsCache.add(0, quizItem)
        TransactionCoordinator.getInstance().cache("WellnessCheck", arguments!!.get("feed") as String, itemsCache)
        // This fragment is popped before the detail fragment is pushed. The title and feed
        // arguments are passed through together with the finished item.
        FragmentCoordinator.getInstance().popBackStack(this)
        FragmentCoordinator.getInstance().newFragment(WellnessCheckDetailFragment.newInstance(OCVArgs(
                SerialPair("title", arguments!!.get("title")),
                SerialPair("item", quizItem),
                SerialPair("feed", arguments!!.get("feed"))
        ), this.mAct))
    }

    /**
     * bindViews fills the nullable view fields, and the adapter and click handlers read them with
     * non-null assertions.
     */
    class WellnessCheckQuizHolder(itemView: View) : BaseViewHolder(itemView) {
        var answer: AppCompatTextView? = null
        var checkbox: CheckBox? = null
        var checkmark: MaterialIconView? = null
        var constraintLayout: ConstraintLayout? = null
        var card: CardView? = null

        override fun bindViews() {
            this.answer = findViewById(R.id.wellness_quiz_answer)
            this.checkbox = findViewById(R.id.wellness_quiz_checkbox)
            this.checkmark = findViewById(R.id.wellness_quiz_checkmark)
            this.constraintLayout = findViewById(R.id.wellness_quiz_item_constraint)
            this.card = findViewById(R.id.wellness_check_quiz_item)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val frag: BaseFragment = WellnessCheckQuizFragment()
            frag.coordinatorAct = activity
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            frag.setArguments(bundle)
            return frag
        }
    }

}
