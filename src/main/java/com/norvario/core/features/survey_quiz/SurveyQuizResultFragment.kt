/*
 * Shows the closing screen of a survey or quiz from the SurveyQuiz passed in the arguments.
 * onViewInflated fills the title and completion text, and for quizzes it scores the questions that
 * gradedQuestions returns. It then either wires the share button or adds one row per graded
 * question through addQuestionResult. gradedQuestions orders the questions along the quiz's
 * default chain and keeps only answered choice questions, so the score and the rows share that
 * order. The done button pops the back stack in every mode.
 */
package com.norvario.core.features.survey_quiz

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.models.SurveyQuiz
import com.norvario.core.utility.OCVArgs

/**
 * The end of a survey or quiz, opened by SurveyQuizFragment once the last question is answered.
 * Args "surveyquiz" (the answered SurveyQuiz), "title", "analyticsID", "subtypes" and "feed".
 *
 * Every run shows the feed's completion text. A quiz ("quizSocial" or "quizSubmission" subtype)
 * also shows the score: the graded questions (multiple choice and multi-selection that were
 * answered) whose result is true. "quizSocial" offers to share the score; "quizSubmission" lists
 * each graded question with whether it was right and its correct answers, since those were not
 * shown while answering.
 */
class SurveyQuizResultFragment : OCVFragment() {

    override fun setLayoutID() {
        layoutID = R.layout.survey_quiz_result_frag
    }

    override fun onViewInflated() {
        val surveyquiz = arguments.get("surveyquiz") as SurveyQuiz
        // Missing subtypes count as an empty list, which makes the run a survey.
        val subtypes = arguments.get("subtypes") as ArrayList<String>? ?: ArrayList()
        val isQuiz = subtypes.contains("quizSocial") || subtypes.contains("quizSubmission")

        val titleView = findViewById<TextView>(R.id.survey_result_title)
        val scoreView = findViewById<TextView>(R.id.survey_result_score)
        val completionView = findViewById<TextView>(R.id.survey_result_completion)
        val list = findViewById<LinearLayout>(R.id.survey_result_list)
        val shareButton = findViewById<Button>(R.id.survey_result_share)
        val doneButton = findViewById<Button>(R.id.survey_result_done)

        titleView.text = if (isQuiz) "Quiz Complete" else "Survey Complete"
        completionView.text = surveyquiz.completionText
        // An empty completion text hides the view rather than leaving a blank gap.
        completionView.visibility = if (surveyquiz.completionText != "") View.VISIBLE else View.GONE

        if (isQuiz) {
            val graded = gradedQuestions(surveyquiz)
            // Only result == true counts. Graded holds no null results, so for example 3 graded
            // answers with results true, false and true give "2 of 3 correct".
            val correct = graded.count { it.result == true }
            val score = "$correct of ${graded.size} correct"
            scoreView.text = score
            scoreView.visibility = View.VISIBLE

            // If both quiz subtypes are present, sharing wins and no per-question rows are added.
            if (subtypes.contains("quizSocial")) {
                shareButton.visibility = View.VISIBLE
                shareButton.setOnClickListener {
                    // The "title" argument takes priority, and the quiz's own title is used only
                    // when it is missing.
                    val quizName = (arguments.get("title") as String?) ?: surveyquiz.title
                    mAct.share("I got $score on the $quizName quiz!")
                }
            } else {
                for (question in graded) addQuestionResult(list, question)
            }
        }

        doneButton.setOnClickListener {
            // Leaves the result screen by popping it, returning to whatever fragment is beneath it
            // on the back stack.
            FragmentCoordinator.getInstance().popBackStack()
        }
    }

    /**
     * The questions that were graded: multiple choice and multi-selection questions the user
     * answered (result set), in the order the quiz chains them from its first question.
     */
    private fun gradedQuestions(surveyquiz: SurveyQuiz): List<SurveyQuiz.Question> {
        val ordered = ArrayList<SurveyQuiz.Question>()
        var key = surveyquiz.firstQuestion
        // Follows the chain of default next questions; questions reached only through an answer's
        // own resultQuestion are added after it, in map order.
        while (key != "" && surveyquiz.questions.containsKey(key)) {
            val question = surveyquiz.questions.getValue(key)
            // A loop in the default chain, such as A to B to A, ends here instead of repeating
            // forever.
            if (ordered.contains(question)) break
            ordered.add(question)
            key = question.defaultResultQuestion
        }
        // Questions not on the default chain are appended in the map's iteration order, so the
        // list holds every question once before filtering.
        for (question in surveyquiz.questions.values) {
            if (!ordered.contains(question)) ordered.add(question)
        }
        // Text and other question types, and choice questions left unanswered (null result), are
        // dropped, so they neither score nor get a row.
        return ordered.filter {
            (it.type == SurveyQuiz.QuestionType.MULTICHOICE || it.type == SurveyQuiz.QuestionType.MULTISELECTION)
                    && it.result != null
        }
    }

    private fun addQuestionResult(list: LinearLayout, question: SurveyQuiz.Question) {
        // The row is inflated with list as parent for its layout params, but is not attached until
        // addView below.
        val row = LayoutInflater.from(mAct).inflate(R.layout.survey_quiz_result_item, list, false)
        row.findViewById<TextView>(R.id.survey_result_question).text = question.text
        val correctView = row.findViewById<TextView>(R.id.survey_result_correct)
        // A false result shows as Incorrect in red; null results never reach this point.
        if (question.result == true) {
            correctView.text = "Correct"
            correctView.setTextColor(Color.parseColor("#2E7D32"))
        } else {
            correctView.text = "Incorrect"
            correctView.setTextColor(Color.parseColor("#C62828"))
        }
        // All correct answers are listed, one per line. If none is marked correct the label is
        // left empty.
        val answers = question.answers.filter { it.correct }.joinToString("\n") { it.answerTitle }
        row.findViewById<TextView>(R.id.survey_result_answers).text =
            if (answers != "") "Correct answer: $answers" else ""
        list.addView(row)
    }

    override fun onClick(v: View?) {

    }

    companion object {

        /**
         * Arguments go into the Bundle as one serialized OCVArgs under "args".
         */
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val frag = SurveyQuizResultFragment()
            // The coordinator activity is set before arguments, so mAct is available when the view
            // is inflated.
            frag.setCoordinatorAct(activity)

            val b = Bundle()
            b.putSerializable("args", args)
            frag.setArguments(b)

            return frag
        }
    }
}
