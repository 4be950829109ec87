/*
 * Runs a survey or quiz screen that shows one question at a time and then hands the finished quiz
 * to a result screen. The feed named in the arguments is parsed on a background thread, and the
 * callback turns the first parsed quiz into a title-keyed map of questions, shuffling and trimming
 * it when the quiz asks for that. Each question is rendered by bind. Choice questions get an
 * inline adapter whose click handlers record marks. Text questions are driven by a shared
 * TextWatcher. The Next button grades the current question and moves along the chain held in
 * nextQuestion and defaultResultQuestion; an empty next title opens SurveyQuizResultFragment.
 */
package com.norvario.core.features.survey_quiz

import android.animation.ObjectAnimator
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Process
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.NetworkCoordinator
import com.norvario.core.base.recycler.BaseViewHolder
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.error.OCVLog
import com.norvario.core.models.SurveyQuiz
import com.norvario.core.parsers.SurveyQuizParser
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import java.util.Vector
import kotlin.math.roundToInt
import net.steamcrafted.materialiconlib.MaterialDrawableBuilder
import net.steamcrafted.materialiconlib.MaterialIconView

class SurveyQuizFragment : OCVFragment() {

    private lateinit var progressBar: ProgressBar
    private lateinit var progressBox: RelativeLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var next: Button
    private lateinit var shortAnswer: EditText
    private lateinit var longAnswer: EditText
    private lateinit var surveyquiz: SurveyQuiz
    /**
     * Locks the answer rows. handleMulti resets it to false for each new choice question, and
     * nextButton sets it to true on the first press, so marks cannot change after grading.
     */
    private var clicked: Boolean = false
    /**
     * Title of the question to show after the current one. bind resets it to "", clicks and text
     * edits set it, and progressNextQuestion reads it.
     */
    private lateinit var nextQuestion:String
    /**
     * Shuffled answers of the current choice question. The adapter positions index into this list,
     * and nextButton grades against it.
     */
    private lateinit var list: Vector<SurveyQuiz.Answer>

    private lateinit var scrollview : NestedScrollView
    private lateinit var linearlayout : LinearLayout

    private lateinit var fadeInAnim: Animation
    private lateinit var fadeOutAnim:Animation
    private lateinit var currentQuestion: SurveyQuiz.Question
    /**
     * Question map keyed by title; bind looks up each next question here by that title.
     */
    private lateinit var questions:HashMap<String, SurveyQuiz.Question>

    /**
     * One-based number of the question being bound. bind reads it for the counter and the progress
     * bar before incrementing it.
     */
    private var questionCount = 1;

    /**
     * Subtype strings from the fragment arguments, kept so they can be forwarded to the result
     * screen.
     */
    private lateinit var subtypes:ArrayList<String>

    override fun onViewInflated() {

        // Loading is stopped at the end of build; each failure path in the callback instead pops
        // the fragment.
        mAct.startLoading()

        recyclerView = findViewById<RecyclerView>(R.id.button_box)

        next = findViewById<Button>(R.id.next)
        shortAnswer = findViewById<EditText>(R.id.section_text_field_small)
        longAnswer = findViewById<EditText>(R.id.section_text_field_large)

        progressBar = findViewById<ProgressBar>(R.id.progress_bar)
        progressBox = findViewById<RelativeLayout>(R.id.progress_box)

        scrollview = findViewById<NestedScrollView>(R.id.surveyquiz_scrollview)
        linearlayout = findViewById<LinearLayout>(R.id.linear_layout)

        fadeInAnim = AnimationUtils.loadAnimation(context, R.anim.fade_in)
        fadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.fade_out)

        // Parsing runs on a thread at background priority, registered with NetworkCoordinator
        // rather than run on the UI thread.
        var thread =
            object : Thread() {
                override fun run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                    parseSurveyQuiz()
                }
            }
        thread.start()
        NetworkCoordinator.getInstance().addThread(thread)
    }

    private fun parseSurveyQuiz() {
        val surveyQuizCallback =
            object : ReturnDelegate<Vector<SurveyQuiz>> {

                // The three-argument error calls inside this object resolve to the fragment's
                // error helper, not to the delegate's one-argument override.
                override fun receive(value: Vector<SurveyQuiz>) {
                    if (value.size > 0) {
                        surveyquiz = value.firstElement()
                        if (surveyquiz.questions.size > 0) {
                            // A "quizSocial" subtype grades each answer on the spot, and
                            // "quizSubmission" only shows results. Both drop short and long answer
                            // questions, since those cannot be graded.
                            subtypes = arguments.get("subtypes") as ArrayList<String>
                            if (subtypes.contains("quizSocial")){
                                surveyquiz.answerType = SurveyQuiz.AnswerType.SHOWEACHANSWER
                                removeFreeResponse(surveyquiz.questions)
                            }else if (subtypes.contains("quizSubmission")){
                                surveyquiz.answerType = SurveyQuiz.AnswerType.SHOWRESULTS
                                removeFreeResponse(surveyquiz.questions)
                            }

                            if (value.size > 0) {
                                val questionVector = Vector<SurveyQuiz.Question>()

                                // Each map key is copied into question.title, because later
                                // chaining and lookups use the title. For choice questions, every
                                // index in correctIndex flags that answer as correct; for example,
                                // correctIndex [0, 2] marks the first and third answers.
                                for ((title, value) in surveyquiz.questions) {
                                    if (value.type == SurveyQuiz.QuestionType.MULTICHOICE || value.type == SurveyQuiz.QuestionType.MULTISELECTION) {
                                        for (index in value.correctIndex) {
                                            value.answers[index].correct = true
                                        }
                                    }
                                    value.title = title
                                    questionVector.add(value)
                                }

                                //to get it to randomize and be a map...
                                if (surveyquiz.randomizeQuestions && questionVector.size > 1) {
                                    surveyquiz.questions = randomizeQuestions(
                                        questionVector,
                                        surveyquiz.randomQuestionCount
                                    )
                                }else{
                                    progressBox.setVisibility(View.GONE)
                                }

                                questions = surveyquiz.questions

                                build()
                            } else {
                                error(
                                    "OCV - Feed",
                                    "No questions found!",
                                    "This feature had an issue, please leave a developer feedback!"
                                )
                            }
                        } else {
                            error(
                                "OCV - Feed",
                                "No questions found!",
                                "This feature had an issue, please leave a developer feedback!"
                            )
                        }
                    } else {
                        error(
                            "OCV - Feed",
                            "Error in parsing data or no data found!",
                            "This feature had an issue, please leave a developer feedback!"
                        )
                    }
                }

                // Parser failures leave the screen and show the parser's message.
                override fun error(error: String) {
                    FragmentCoordinator.getInstance().popBackStack()
                    mAct.displayToast(error)
                }
            }

        // The "feed" argument is handed to the parser, which reports back through the delegate
        // above.
        SurveyQuizParser.parse(surveyQuizCallback, arguments.get("feed") as String)
    }
    /**
     * Runs once, after the questions map is ready. It shows the optional start text, binds the
     * first question, wires Next and the text fields, and stops the loading indicator.
     */
    fun build() {
        popupDialog(surveyquiz.startText)

        bind(surveyquiz.firstQuestion)

        if (!surveyquiz.randomizeQuestions){
            progressBox.setVisibility(View.GONE)
        }

        next.setOnClickListener {
            nextButton()
        }

        // One watcher is shared by the short and long fields. It stores the typed text on the
        // current question. Non-empty text sets result to true, so the next press of Next skips
        // grading and advances. Empty text clears result and hides Next.
        val textWatcher = object : TextWatcher {

            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                currentQuestion.content = editable.toString()
                if (editable.toString() != "") {
                    nextQuestion = currentQuestion.defaultResultQuestion
                    if (next.getVisibility() == View.GONE){
                        displayNext()
                    }
                    currentQuestion.result = true
                } else {
                    hideNext()
                    currentQuestion.result = null
                }
                clicked = true
            }
        }


        // Returning false lets the field's default handling of the action run after the keyboard
        // is hidden.
        shortAnswer.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    mAct.hideKeyboard()
                }
            }
            false
        }

        shortAnswer.addTextChangedListener(textWatcher)
        longAnswer.addTextChangedListener(textWatcher)

        mAct.stopLoading()
    }

    /**
     * Shows the question stored under questionString. Every input widget and Next are hidden
     * first, and only the widget that matches the question type is shown again. An unknown title
     * or type leaves the screen through error.
     */
    fun bind(questionString: String){
        recyclerView.setFocusable(false)

        // Progress is animated only for shuffled quizzes, because the progress box stays hidden
        // otherwise.
        if (surveyquiz.randomizeQuestions) {
            //for smooth progress bar transition
            val progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", calculateProgress())
            progressAnimator.setDuration(300)
            progressAnimator.start()
        }

        val imageView = findViewById<ImageView>(R.id.imageHolder)
        val imageHolder = findViewById<CardView>(R.id.imageCardView)
        val question = findViewById<TextView>(R.id.question)
        val multiMessage = findViewById<TextView>(R.id.multiSelectMessage)
        val questionCounterView = findViewById<TextView>(R.id.questionCounter)

        // Because questionCount starts at 1, a four-question quiz first reads "1 of 4".
        questionCounterView.setText("$questionCount of ${questions.size}")

        if (questions.containsKey(questionString)){
            nextQuestion = ""

            currentQuestion = questions.getValue(questionString)

            question.setText(currentQuestion.text)
            if (currentQuestion.imageURL != "") {
                Glide.with(mAct)
                    .load(currentQuestion.imageURL)
                    .into(imageView)
                imageHolder.setVisibility(View.VISIBLE)
            } else {
                imageHolder.setVisibility(View.GONE)
            }
            multiMessage.setVisibility(View.GONE)
            recyclerView.setVisibility(View.GONE)
            shortAnswer.setVisibility(View.GONE)
            longAnswer.setVisibility(View.GONE)
            next.setVisibility(View.GONE)
            val appColor = mAct.appColor

            when (currentQuestion.type) {
                SurveyQuiz.QuestionType.MULTICHOICE,  SurveyQuiz.QuestionType.MULTISELECTION ->{
                    //title shows if necessary radio or check box
                    if(currentQuestion.type == SurveyQuiz.QuestionType.MULTISELECTION){
                        multiMessage.setVisibility(View.VISIBLE)
                    }
                    handleMulti()
                }
                SurveyQuiz.QuestionType.SHORTANSWER ->{
                    // setText fires the shared TextWatcher. Text entered earlier therefore
                    // restores result and makes Next visible again, even though it was just
                    // hidden.
                    shortAnswer.setText(SpannableStringBuilder(currentQuestion.content))
                    shortAnswer.setVisibility(View.VISIBLE)
                }
                SurveyQuiz.QuestionType.LONGANSWER -> {
                    longAnswer.setText(SpannableStringBuilder(currentQuestion.content))
                    longAnswer.setVisibility(View.VISIBLE)
                }
                else -> {
                    error("OCV - Feed", "Survey/Quiz Has an invalid QuestionType", "This feature had an issue, please leave a developer feedback!")
                }
            }

        }else{
            error("OCV - Feed", "Survey/Quiz Could not reach the next question in the feed", "This feature had an issue, please leave a developer feedback!")
        }
        // The counter advances after every bind call, including ones that ended in error.
        questionCount++
        scrollview.fullScroll(ScrollView.FOCUS_UP)
    }

    /**
     * Sets up the answer list for a choice question. The answers are reshuffled on each call, and
     * a fresh adapter reads them from list.
     */
    private fun handleMulti(){
        recyclerView.setVisibility(View.VISIBLE)

        clicked = false
        list = randomizeAnswers()

        recyclerView.setLayoutManager(LinearLayoutManager(context))
        recyclerView.setAdapter(object : RecyclerView.Adapter<MultiChoiceViewHolder>() {

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MultiChoiceViewHolder {
                // The view type is the enum ordinal returned by getItemViewType, so it maps
                // straight back here.
                val type = AnswerViewType.values()[viewType]

                val view: View =
                    when(type) {
                        AnswerViewType.ROUND_TOP ->
                            LayoutInflater.from(mAct)
                                .inflate(R.layout.survey_quiz_multiple_choice_rounded_top, parent, false)

                        AnswerViewType.ROUND_BOTTOM ->
                            LayoutInflater.from(mAct)
                                .inflate(R.layout.survey_quiz_multiple_choice_rounded_bottom, parent, false)

                        else ->
                            LayoutInflater.from(mAct)
                                .inflate(R.layout.survey_quiz_multiple_choice, parent, false)
                    }
                return MultiChoiceViewHolder(view)
            }

            override fun getItemCount(): Int {
                return list.size
            }

            // Each bind sets the button label to "Submit" and restores the row's tint from the
            // holder's stored status.
            override fun onBindViewHolder(holder: MultiChoiceViewHolder, position: Int) {
                next.setText("Submit")
                holder.colorBackground(holder.status)

                val answer = list[position]

                holder.option.setOnClickListener{
                    if(!clicked){
                        // Single choice: the clicked answer's resultQuestion picks the branch,
                        // falling back to the question default. Any other marked row is cleared
                        // before the clicked one toggles, so at most one stays marked, and Next
                        // follows that mark.
                        if (currentQuestion.type == SurveyQuiz.QuestionType.MULTICHOICE) {
                            nextQuestion = answer.resultQuestion.ifEmpty { currentQuestion.defaultResultQuestion }
                            for (index in 0 until this.itemCount){
                                val preAnswer = list[index]
                                if (preAnswer.marked && preAnswer != answer){
                                    val preAnswerHolder = recyclerView.findViewHolderForAdapterPosition(index) as MultiChoiceViewHolder
                                    preAnswerHolder.colorBackground("unshow")
                                    preAnswer.marked = false
                                }
                            }
                            answer.marked = !answer.marked
                            if (answer.marked) {
                                holder.colorBackground("selected")
                            } else {
                                holder.colorBackground("unshow")
                            }
                            if (answer.marked) {
                                if (next.getVisibility() == View.GONE){
                                    displayNext()
                                }
                            }else{
                                if (next.getVisibility() == View.VISIBLE){
                                    hideNext()
                                }
                            }
                        } else {
                            // Multi-select: show stays true only when no other answer is marked,
                            // so Next changes only between zero and one marks. Marking A shows
                            // Next. Marking B as well changes nothing. Unmarking A while B is
                            // still marked changes nothing. Unmarking B last hides Next.
                            nextQuestion = currentQuestion.defaultResultQuestion
                            var show = true
                            for (preAnswer in list){
                                if (preAnswer.marked && preAnswer != answer) {
                                    show = false
                                }
                            }
                            answer.marked = !answer.marked
                            if (show && answer.marked) {
                                displayNext()
                            }else if (show && !answer.marked){
                                hideNext()
                            }
                            if (answer.marked) {
                                holder.colorBackground("selected")
                            }else{
                                holder.colorBackground("unshow")
                            }
                        }
                    }
                }
                holder.option.setText(answer.answerTitle)
            }

            // The first row gets rounded top corners and the last row rounded bottom corners. A
            // single row is position 0, so it matches ROUND_TOP first.
            override fun getItemViewType(position: Int): Int {
                return when (position) {
                    0 ->
                        AnswerViewType.ROUND_TOP.ordinal
                    itemCount - 1 ->
                        AnswerViewType.ROUND_BOTTOM.ordinal
                    else ->
                        AnswerViewType.SQUARE.ordinal
                }
            }

        })
    }

    /**
     * Percentage of questions reached, rounded. Question 1 of 4 gives 25, and question 3 of 7
     * gives 300 / 7 ≈ 42.86, which rounds to 43.
     */
    private fun calculateProgress():Int{
        return ((questionCount *100.0)/questions.size).roundToInt()
    }

    /**
     * Does nothing for empty text; otherwise shows the text in a scrollable dialog with an empty
     * title.
     */
    private fun popupDialog(popup:String){
        if (popup != "") {
            val scrollView =
                LayoutInflater.from(mAct).inflate(R.layout.dialog_layout_survey_quiz, null, false) as ScrollView
            val textview: AppCompatTextView =
                scrollView.findViewById(R.id.dialog_text)

            textview.setText(popup)

            OCVDialog.createDialog(mAct, "", scrollView)
        }
    }

    /**
     * Draws answers one by one at random without replacement from a copy, so
     * currentQuestion.answers keeps its order. With three answers, i = 2 picks an index from 0..2
     * of three, i = 1 picks from 0..1 of the two left, and i = 0 takes the last one.
     */
    private fun randomizeAnswers(): Vector<SurveyQuiz.Answer>{
        val preAnswer = Vector<SurveyQuiz.Answer>()
        preAnswer.addAll(currentQuestion.answers)

        val postAnswer = Vector<SurveyQuiz.Answer>()
        for(i in preAnswer.size - 1 downTo 0){
            var indexToRemove:Int = 0
            if (i != 0) {
                // preAnswer holds i + 1 entries here
                indexToRemove = (Math.random() * (i + 1)).toInt()
            }
            postAnswer.add(preAnswer.elementAt(indexToRemove))
            // removeAt removes by index, matching the elementAt pick above.
            preAnswer.removeAt(indexToRemove)
        }
        return postAnswer
    }

    /**
     * Draws randomCount questions without replacement, then links them into a chain. Each
     * question's default and every answer's resultQuestion point to the next drawn title, and the
     * last one points to "" to end the quiz.
     */
    private fun randomizeQuestions(questionList:Vector<SurveyQuiz.Question>,
                                   randomQuestionCount:Int): HashMap<String, SurveyQuiz.Question>{

        val preQuestion = Vector<SurveyQuiz.Question>()
        preQuestion.addAll(questionList)

        val postQuestions = Vector<SurveyQuiz.Question>()

        val returnQuestions = HashMap<String, SurveyQuiz.Question>()

        // A count of zero or less, or more than the number of questions, means use every question.
        var randomCount = randomQuestionCount
        if (randomCount <= 0
            || randomCount > questionList.size) {
            randomCount = questionList.size
        }

        // The loop runs randomCount times. With 5 questions and a count of 3, i goes 4, 3, 2,
        // picking from 5, then 4, then 3 remaining questions.
        for (i in (questionList.size - 1) downTo (questionList.size - randomCount)){
            var indexToRemove:Int = 0
            if (i != 0) {
                // preQuestion holds i + 1 entries here
                indexToRemove = (Math.random() * (i + 1)).toInt()
            }
            postQuestions.add(preQuestion.elementAt(indexToRemove))
            preQuestion.removeAt(indexToRemove)
        }

        // The first drawn question replaces the parser's starting question.
        surveyquiz.firstQuestion = postQuestions.firstElement().title

        for ((index, question) in postQuestions.withIndex()){
            if (index != postQuestions.size-1){
                question.defaultResultQuestion = postQuestions[index+1].title
            }else{
                question.defaultResultQuestion = ""
            }

            for (answer in question.answers){
                answer.resultQuestion = question.defaultResultQuestion
            }

            returnQuestions[question.title] = question
        }
        return returnQuestions
    }

    /**
     * Removes free-text entries through the iterator, so the map can be changed safely during
     * iteration.
     */
    private fun removeFreeResponse(questions: HashMap<String, SurveyQuiz.Question>){
        val iterator = questions.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.value.type == SurveyQuiz.QuestionType.SHORTANSWER || entry.value.type == SurveyQuiz.QuestionType.LONGANSWER) {
                iterator.remove()
            }
        }
    }

    /**
     * Fades Next in. Callers check that it is gone first, so an already visible button does not
     * replay the animation.
     */
    private fun displayNext(){
        next.startAnimation(fadeInAnim)
        next.setVisibility(View.VISIBLE)
    }

    /**
     * Fades Next out only when it is visible, so repeated calls are harmless.
     */
    private fun hideNext(){
        if (next.getVisibility() == View.VISIBLE){
            next.startAnimation(fadeOutAnim)
            next.setVisibility(View.GONE)
        }
    }

    /**
     * The first press on a choice question, while result is still null, grades it. With
     * SHOWEACHANSWER the grading is shown and the screen stays, so a second press, with result now
     * set, advances. Any other answer type grades and advances in one press. Text questions, whose
     * result the watcher has already set, advance at once.
     */
    private fun nextButton() {
        next.setText("Next")
        if (currentQuestion.result == null){
            clicked = true
            when (currentQuestion.type) {
                // Starts out correct and becomes false if any wrong answer is marked; that
                // answer's popup is shown. With SHOWEACHANSWER, every correct answer is tinted
                // "correct", even unmarked ones, and a marked correct answer shows its popup.
                SurveyQuiz.QuestionType.MULTICHOICE -> {
                    currentQuestion.result = true
                    for ((index, answer) in list.withIndex()){
                        var status = ""
                        val holder = recyclerView.findViewHolderForAdapterPosition(index) as MultiChoiceViewHolder
                        if (answer.correct) {
                            if (surveyquiz.answerType == SurveyQuiz.AnswerType.SHOWEACHANSWER) {
                                if (answer.marked){
                                    popupDialog(answer.answerPopup)
                                }
                                status = "correct"
                            }
                        }else{
                            if (answer.marked) {
                                popupDialog(answer.answerPopup)
                                status = "incorrect"
                                currentQuestion.result = false
                            }
                        }
                        if (surveyquiz.answerType == SurveyQuiz.AnswerType.SHOWEACHANSWER) {
                            if (status != "") {
                                holder.colorBackground(status)
                            }
                        }
                    }
                    if (surveyquiz.answerType != SurveyQuiz.AnswerType.SHOWEACHANSWER) {
                        progressNextQuestion()
                    }
                }
                // An answer counts as wrong when it is marked but incorrect, or correct but left
                // unmarked. Any wrong answer sets result to false. Only a correct, marked answer
                // gets the "correct" tint.
                SurveyQuiz.QuestionType.MULTISELECTION -> {
                    currentQuestion.result = true
                    for ((index, answer) in list.withIndex()){
                        val holder = recyclerView.findViewHolderForAdapterPosition(index) as MultiChoiceViewHolder
                        when {
                            answer.correct && answer.marked -> { if (surveyquiz.answerType == SurveyQuiz.AnswerType.SHOWEACHANSWER) {holder.colorBackground("correct") } }
                            (!answer.correct && answer.marked) || answer.correct -> { if (surveyquiz.answerType == SurveyQuiz.AnswerType.SHOWEACHANSWER) { holder.colorBackground("incorrect"); }
                                currentQuestion.result = false}
                        }
                    }
                    if (surveyquiz.answerType != SurveyQuiz.AnswerType.SHOWEACHANSWER) {
                        progressNextQuestion()
                    }
                }
                else -> {}
            }
        }else {
            progressNextQuestion()
        }
    }

    /**
     * Row holder for one answer. It keeps its last status so that onBindViewHolder can reapply the
     * tint.
     */
    inner class MultiChoiceViewHolder(itemView: View): BaseViewHolder(itemView){

        lateinit var option: Button
        lateinit var icon: MaterialIconView
        lateinit var container: ViewGroup

        /**
         * Status values are "unshow", "selected", "correct" and "incorrect". Any other string is
         * stored but changes nothing visible.
         */
        var status = "unshow"

        init { bindViews() }

        override fun bindViews() {
            option = findViewById<Button>(R.id.option)
            icon = findViewById<MaterialIconView>(R.id.material_icon)
            container = findViewById<ViewGroup>(R.id.container)
        }

        /**
         * Stores the status first, then sets the button tint and the check or close icon for it.
         * "unshow" hides the icon but keeps its space.
         */
        fun colorBackground(statusIn:String) {
            status = statusIn
            when(status){
                "unshow" -> {
                    option.setBackgroundTintList((resources.getColorStateList(R.color.white)))
                    icon.setVisibility(View.INVISIBLE)
                }
                "selected" -> {
                    option.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#DCDFE4")))
                    icon.setVisibility(View.VISIBLE)
                    icon.setIcon(MaterialDrawableBuilder.IconValue.CHECK)
                }
                "correct" -> {
                    option.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#88DE85")))
                    icon.setVisibility(View.VISIBLE)
                    icon.setIcon(MaterialDrawableBuilder.IconValue.CHECK)
                }
                "incorrect" -> {
                    option.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FF8585")))
                    icon.setVisibility(View.VISIBLE)
                    icon.setIcon(MaterialDrawableBuilder.IconValue.CLOSE)
                }
            }
        }
    }

    /**
     * Logs the detail, leaves the quiz screen and shows a short message to the user.
     */
    private fun error(logType:String, logcatMessage:String, toastMessage:String){
        OCVLog.e(logType, logcatMessage)
        FragmentCoordinator.getInstance().popBackStack()
        mAct.displayToast(toastMessage)
    }

    /**
     * In shuffled quizzes the end of the chain is judged by the current question's default,
     * because the last drawn question's default is "". Otherwise a blank nextQuestion ends the
     * quiz. The quiz screen is popped before the result screen is pushed, so going back skips the
     * finished quiz.
     */
    private fun progressNextQuestion(){
        var nextQuestionTester =  nextQuestion
        if (surveyquiz.randomizeQuestions){
            nextQuestionTester = currentQuestion.defaultResultQuestion
        }

        if (nextQuestionTester != "") {
            bind(nextQuestion)
        } else {
            FragmentCoordinator.getInstance().popBackStack()
            FragmentCoordinator.getInstance().newFragment(
                SurveyQuizResultFragment.newInstance(
                    OCVArgs( Pair("surveyquiz", surveyquiz),
                        Pair("title", arguments.get("title")),
                        Pair("analyticsID", arguments.get("analyticsID")),
                        Pair("subtypes", subtypes),
                        Pair("feed", arguments.get("feed"))), mAct)
            )
        }
    }

    override fun onClick(v: View?) {

    }

    override fun setLayoutID() {
        this.layoutID = R.layout.survey_quiz_frag
    }

    companion object {

        /**
         * Creates the fragment and stores the arguments serialized under "args". The fragment
         * later reads "feed", "subtypes", "title" and "analyticsID" from them.
         */
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {

            val frag = SurveyQuizFragment()
            frag.setCoordinatorAct(activity)

            val 	b = Bundle()
            b.putSerializable("args", args)
            frag.setArguments(b)

            return  frag
        }
    }

    private enum class AnswerViewType {
        ROUND_TOP,
        SQUARE,
        ROUND_BOTTOM
    }
}
