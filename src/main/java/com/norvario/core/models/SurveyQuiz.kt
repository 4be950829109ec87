package com.norvario.core.models

import java.io.Serializable
import java.util.HashMap
import java.util.Vector

/* survey/quiz object content */
class SurveyQuiz : Serializable {
    var randomizeQuestions: Boolean = false // boolean on whether questions are to be randomized or not
    /**
     * Only meaningful when randomizeQuestions is true; zero leaves the count with no default limit
     * set here.
     */
    var randomQuestionCount: Int = 0 // number of questions to randomly include
    var title: String = "" // title of entire quiz
    var startText: String = "" // user facing text when quiz first starts
    var completionText: String = "" // user facing text when quiz is finished
    /**
     * Must match a key in questions, otherwise the quiz has no entry point.
     */
    var firstQuestion: String = "" // title of first question key to start the quiz off with
    var answerType: AnswerType = AnswerType.INVALID
    /**
     * Keyed by question title, so firstQuestion, defaultResultQuestion and resultQuestion all
     * resolve through this map; duplicate titles overwrite each other.
     */
    var questions: HashMap<String, Question> = HashMap()

    /**
     * INVALID is the default so an unset or unparsed type can be detected rather than silently
     * treated as a real type.
     */
    enum class QuestionType {
        INVALID,    // Invalid question type
        MULTICHOICE,    // multiple choice
        MULTISELECTION,
        SHORTANSWER,
        LONGANSWER  // long text answer (text box)
    }

    /**
     * INVALID is the default so a quiz with no usable answer mode can be detected.
     */
    enum class AnswerType {
        INVALID,    // Invalid answer type
        SHOWEACHANSWER, // shows answers as user goes along
        SHOWRESULTS,    // only shows result after completion
        NOSHOW
    }

    /* questions for survey/quiz */
    class Question : Serializable {
        var title: String = "" // title of the question
        var text: String = "" // text of the question
        var imageURL: String = "" // URL of image to attach to question if any
        var type: QuestionType = QuestionType.INVALID // QuestionType object
        /**
         * Holds indexes into answers, so every value must stay within the answers range; several
         * entries allow more than one correct answer.
         */
        var correctIndex: Vector<Int> = Vector<Int>() // array of integers. This denotes the correct answer index(es)
        var answers: Vector<Answer> = Vector() // answer array
        var defaultResultQuestion: String = "" // title of next question object to go to after an answer is given
        /**
         * Null means not yet answered, separate from a false result.
         */
        var result: Boolean? = null // displays the result for the particular question
        var isRequired: Boolean = false // boolean on whether the question is required or not
        var content: String = "" // user selected content for MULTICHOICE/MULTISELECTION questions

    }

    /* answer object */
    class Answer : Serializable {
        var correct: Boolean = false // bool indicating if answer selected is correct.
        var answerTitle: String = "" // title of answer shown to user
        var answerPopup: String = "" // popup text to user about answer when selected
        /**
         * An empty string means no override, so defaultResultQuestion is used.
         */
        var resultQuestion = "" // overrides defaultResultQuestion in question if set
        var marked: Boolean = false // bool indicating if user selected this answer or not
    }
}
