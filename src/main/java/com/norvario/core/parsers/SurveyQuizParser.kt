/*
 * Turns a survey or quiz JSON feed into a SurveyQuiz by walking Jackson's token stream by hand.
 * The companion parse starts the parser on the AsyncTask thread pool. The instance parse reads the
 * text from getSourceString(feed) and fills one SurveyQuiz from the top-level object, where "data"
 * carries the quiz texts and settings plus a "questions" object keyed by question name, each
 * question holding its answers. Every nested loop stops on its own closing token or at the end of
 * input, and the enclosing loop's nextToken then steps past that token.
 */
package com.norvario.core.parsers

import android.os.AsyncTask
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonToken
import com.norvario.core.base.BaseParser
import com.norvario.core.error.OCVLog
import com.norvario.core.models.SurveyQuiz
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.ReturnDelegate
import java.io.IOException
import java.util.Locale
import java.util.Vector

/**
 * Adds only the JSON-specific parse; the three delegates and the feed are passed straight to
 * BaseParser.
 */
class SurveyQuizParser(onPreExecute: Delegate?, doInBackground: Delegate?, onPostExecute: ReturnDelegate<Vector<SurveyQuiz>>, feed: String) : BaseParser<SurveyQuiz>(onPreExecute, doInBackground, onPostExecute, feed) {

    /**
     * Returns a Vector holding at most one SurveyQuiz. It is empty for empty input, for a
     * top-level value that is not an object, or when an IOException is raised before the quiz is
     * added.
     */
    override fun parse(feed: String?): Vector<SurveyQuiz> {

        var returnVal = Vector<SurveyQuiz>()
        // A single instance is filled as fields arrive, so the order of fields in the feed does
        // not matter, and a repeated scalar field overwrites the earlier value.
        val surveyQuiz = SurveyQuiz()

        val jfactory = JsonFactory()
        try {
            val jParser = jfactory.createJsonParser(getSourceString(feed))

            var token = jParser.nextToken()

            // Empty input yields no token at all, so an empty Vector is returned.
            if(token == null)
                return returnVal

            // A top-level array or scalar is not read, and the result stays empty.
            if(token === JsonToken.START_OBJECT) {
                token = jParser.nextToken()

                // Each pass acts only on field names. The token left current by a branch is
                // advanced at the bottom of the loop, so a value a branch did not read is stepped
                // over on the next pass as a non-field token.
                while (token != null && token !== JsonToken.END_OBJECT) {
                    if (token === JsonToken.FIELD_NAME) {
                        when (jParser.currentName) {
                            "appID" -> {
                                // The appID value is consumed and dropped; the nextToken at the
                                // bottom of the loop then moves on to the next field.
                                jParser.nextToken()
                            }

                            "_id" -> {
                                token = jParser.nextToken()

                                // When _id is not an object, continue returns to the top loop with
                                // the value as the current token, and that loop steps over it as a
                                // non-field token.
                                if(token == null || token !== JsonToken.START_OBJECT)
                                    continue

                                // Runs to the END_OBJECT of _id; the top loop's nextToken then
                                // moves past it.
                                while(token != null && token !== JsonToken.END_OBJECT) {
                                    token = jParser.nextToken()
                                }
                            }

                            "data" -> {
                                token = jParser.nextToken()

                                // A data value that is not an object is handled as in the _id
                                // branch: continue leaves it current, and the top loop steps over
                                // it.
                                if(token == null || token !== JsonToken.START_OBJECT)
                                    continue

                                token = jParser.nextToken()

                                var question: SurveyQuiz.Question

                                // Reads the fields of data until its END_OBJECT. A name with no
                                // branch here falls through, and its scalar value is passed over
                                // as a non-field token on the next pass.
                                while(token != null && token !== JsonToken.END_OBJECT) {
                                    if(token === JsonToken.FIELD_NAME) {
                                        when(jParser.currentName) {
                                            "startText" -> {
                                                token = jParser.nextToken()

                                                // A value that is not a string stays the current
                                                // token; continue brings it back to this loop, which
                                                // steps past it at the bottom.
                                                if(token !== JsonToken.VALUE_STRING)
                                                    continue

                                                surveyQuiz.startText = jParser.text
                                            }

                                            "completionText" -> {
                                                token = jParser.nextToken()

                                                if(token !== JsonToken.VALUE_STRING)
                                                    continue

                                                surveyQuiz.completionText = jParser.text
                                            }

                                            "firstQuestionKey" -> {
                                                token = jParser.nextToken()

                                                if(token !== JsonToken.VALUE_STRING)
                                                    continue

                                                surveyQuiz.firstQuestion = jParser.text
                                            }

                                            "randomizeQuestions" -> {
                                                token = jParser.nextToken()

                                                // Only a JSON true, or the string "true" in any case
                                                // such as "TRUE", sets the flag; false, "no" or any
                                                // other value leaves it unchanged.
                                                if (token === JsonToken.VALUE_TRUE)
                                                    surveyQuiz.randomizeQuestions = true

                                                if(token === JsonToken.VALUE_STRING)
                                                    if ("true" == jParser.text.toLowerCase(Locale.ENGLISH))
                                                        surveyQuiz.randomizeQuestions = true
                                            }

                                            "randomQuestionCount" -> {
                                                token = jParser.nextToken()

                                                if(token === JsonToken.VALUE_STRING)
                                                    // A numeric string is accepted; a non-numeric one
                                                    // is ignored.
                                                    jParser.text.toIntOrNull()?.let { surveyQuiz.randomQuestionCount = it }

                                                // A float such as 5.0 arrives as VALUE_NUMBER_FLOAT
                                                // and matches neither branch, so the count stays as
                                                // it was.
                                                if(token === JsonToken.VALUE_NUMBER_INT)
                                                    surveyQuiz.randomQuestionCount = jParser.intValue
                                            }

                                            //Questions...
                                            "questions" -> {
                                                token = jParser.nextToken()

                                                // questions must be an object whose field names are
                                                // the question keys; any other value is left current
                                                // and stepped over by the data loop.
                                                if(token !== JsonToken.START_OBJECT)
                                                    continue

                                                token = jParser.nextToken()

                                                while(token != null && token !== JsonToken.END_OBJECT) {
                                                    if(token === JsonToken.FIELD_NAME) {
                                                        // The Question is stored under its key before its
                                                        // value is checked, so a key whose value is not an
                                                        // object still maps to a Question with no fields
                                                        // read.
                                                        question = SurveyQuiz.Question()

                                                        surveyQuiz.questions[jParser.currentName] = question

                                                        token = jParser.nextToken()

                                                        if(token !== JsonToken.START_OBJECT)
                                                            continue

                                                        token = jParser.nextToken()

                                                        // Reads the fields of one question. Tokens that are
                                                        // not field names are advanced at once and skip the
                                                        // shared nextToken at the bottom of the loop.
                                                        while(token != null && token !== JsonToken.END_OBJECT) {
                                                            if(token !== JsonToken.FIELD_NAME)
                                                            {
                                                                token = jParser.nextToken()
                                                                continue
                                                            }

                                                            // A field name with no branch falls through to the
                                                            // nextToken at the bottom, and its scalar value is
                                                            // then stepped over by the non-field branch above.
                                                            when(jParser.currentName) {
                                                                "question" -> {
                                                                    token = jParser.nextToken()

                                                                    if(token !== JsonToken.VALUE_STRING)
                                                                        continue

                                                                    question.text = jParser.text
                                                                }

                                                                "type" -> {
                                                                    token = jParser.nextToken()

                                                                    if(token !== JsonToken.VALUE_STRING)
                                                                        continue

                                                                    // The type text is uppercased to match enum constant
                                                                    // names, e.g. "multiple" becomes MULTIPLE; an
                                                                    // unknown name leaves the type INVALID.
                                                                    question.type = runCatching { SurveyQuiz.QuestionType.valueOf(jParser.text.toUpperCase(Locale.ENGLISH)) }.getOrDefault(SurveyQuiz.QuestionType.INVALID)
                                                                }

                                                                "imageURL" -> {
                                                                    token = jParser.nextToken()

                                                                    if(token !== JsonToken.VALUE_STRING)
                                                                        continue

                                                                    question.imageURL = jParser.text
                                                                }

                                                                "correctIndex" -> {
                                                                    token = jParser.nextToken()

                                                                    // correctIndex accepts a single integer, a numeric
                                                                    // string, or an array of either, and every index
                                                                    // found is appended; for [1, "2", "x"] the list
                                                                    // gains 1 and 2.
                                                                    if(token === JsonToken.VALUE_STRING)
                                                                        jParser.text.toIntOrNull()?.let { question.correctIndex.add(it) }

                                                                    if(token === JsonToken.VALUE_NUMBER_INT)
                                                                        question.correctIndex.add(jParser.intValue)

                                                                    // After a scalar, continue returns to the question
                                                                    // loop with the value still current, and the
                                                                    // non-field branch steps over it.
                                                                    if(token !== JsonToken.START_ARRAY) {
                                                                        continue
                                                                    }

                                                                    token = jParser.nextToken()

                                                                    // Array elements of other types, such as floats or
                                                                    // nulls, are passed over without adding anything.
                                                                    while(token != null && token !== JsonToken.END_ARRAY) {
                                                                        if(token === JsonToken.VALUE_NUMBER_INT)
                                                                            question.correctIndex.add(jParser.intValue)

                                                                        if(token === JsonToken.VALUE_STRING)
                                                                            jParser.text.toIntOrNull()?.let { question.correctIndex.add(it) }

                                                                        token = jParser.nextToken()
                                                                    }
                                                                }

                                                                "defaultResultQuestion" -> {
                                                                    token = jParser.nextToken()

                                                                    if(token !== JsonToken.VALUE_STRING)
                                                                        continue

                                                                    question.defaultResultQuestion = jParser.text
                                                                }

                                                                "isRequired" -> {
                                                                    token = jParser.nextToken()

                                                                    if(token !== JsonToken.VALUE_STRING)
                                                                        continue

                                                                    // Only the exact string "false" clears isRequired; a
                                                                    // JSON false literal or "False" leaves the value as
                                                                    // it was.
                                                                    if(jParser.text == "false")
                                                                        question.isRequired = false
                                                                }

                                                                "answers" -> {
                                                                    token = jParser.nextToken()

                                                                    // answers must be an array; any other value is left
                                                                    // current and stepped over by the question loop.
                                                                    if(token !== JsonToken.START_ARRAY)
                                                                        continue

                                                                    token = jParser.nextToken()

                                                                    // Elements that are not objects are passed over by
                                                                    // the nextToken at the bottom of this loop.
                                                                    while(token != null && token !== JsonToken.END_ARRAY) {

                                                                        if(token === JsonToken.START_OBJECT) {
                                                                            token = jParser.nextToken()

                                                                            // Each object becomes one Answer. It is added after
                                                                            // its END_OBJECT even when none of its fields
                                                                            // matched.
                                                                            val answer = SurveyQuiz.Answer()

                                                                            while(token != null && token !== JsonToken.END_OBJECT) {
                                                                                // Field names and values both advance through the
                                                                                // shared nextToken below. A value of the wrong type
                                                                                // is passed over, and a field with no branch has its
                                                                                // value stepped over on the next pass.
                                                                                if(token === JsonToken.FIELD_NAME) {
                                                                                    when(jParser.currentName){
                                                                                        "resultQuestion" -> {
                                                                                            token = jParser.nextToken()

                                                                                            if(token === JsonToken.VALUE_STRING)
                                                                                                answer.resultQuestion = jParser.text

                                                                                        }

                                                                                        "answerTitle" -> {
                                                                                            token = jParser.nextToken()

                                                                                            if(token === JsonToken.VALUE_STRING)
                                                                                                answer.answerTitle = jParser.text
                                                                                        }

                                                                                        "answerPopup" -> {
                                                                                            token = jParser.nextToken()

                                                                                            if(token === JsonToken.VALUE_STRING)
                                                                                                answer.answerPopup = jParser.text
                                                                                        }
                                                                                    }
                                                                                }

                                                                                token = jParser.nextToken()
                                                                            }

                                                                            question.answers.add(answer)
                                                                        }

                                                                        // Moves past the answer's END_OBJECT, or past an
                                                                        // element that was not an object.
                                                                        token = jParser.nextToken()
                                                                    }
                                                                }
                                                            }

                                                            // Moves from the last token a field consumed to the
                                                            // next field name or to the question's END_OBJECT,
                                                            // including past the END_ARRAY of correctIndex or
                                                            // answers.
                                                            token = jParser.nextToken()
                                                        }
                                                    }

                                                    // Moves past a finished question's END_OBJECT, or
                                                    // past a question value that was not an object.
                                                    token = jParser.nextToken()
                                                }
                                            }
                                        }
                                    }
                                    // Moves past the last token consumed for a data field,
                                    // including the END_OBJECT that closes questions.
                                    token = jParser.nextToken()
                                }
                            }

                            // Any other field's value is stepped over whole, an object or array
                            // included, so the fields after it are still read.
                            else -> {
                                jParser.nextToken()
                                jParser.skipChildren()
                            }
                        }
                    }
                    // Steps past whatever the branch above left current: a consumed value, the
                    // closing token of _id or data, or the end of a skipped value.
                    token = jParser.nextToken()
                }
                // The quiz is added only after the top-level loop ends, so an IOException thrown
                // earlier leaves the Vector empty.
                returnVal.add(surveyQuiz)
            }
        } catch (e: IOException) {
            // Jackson's parse errors are IOExceptions, so malformed JSON is logged here and the
            // method returns whatever returnVal holds at that point.
            OCVLog.e("OCV - Parse Error", "Error parsing Map: " + e.message)
        }

        return returnVal
    }

    companion object {

        /**
         * Passes delegate as the post-execute callback with no pre or background delegates. It
         * runs on the shared thread pool instead of AsyncTask's serial default, so it does not
         * wait behind other tasks.
         */
        fun parse(delegate: ReturnDelegate<Vector<SurveyQuiz>>, feed: String) {
            SurveyQuizParser(null, null, delegate, feed).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }
}
