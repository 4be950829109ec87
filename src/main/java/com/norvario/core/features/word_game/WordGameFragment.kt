/*
 * Runs the word game entirely in Compose. onCreateView gets a WordGameViewModel for the "url"
 * argument, shows a spinner until its feed has words, then hands the upper-cased words and the
 * dictionary to Game. Game keeps the answer, the guesses and the input as remembered state, draws
 * six rows of tiles coloured by markGuess, and checks each guess against the answer's length and
 * the accepted words before adding it. Play Again picks a new answer and clears the rows.
 */
package com.norvario.core.features.word_game

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs
import java.util.Locale

/**
 * The word game: guess a word of the feed in six tries. Each guess must have the word's length and
 * be in the feed's dictionary for that length (or be one of the words); its letters are then marked
 * green (right place), yellow (in the word elsewhere) or grey (not in the word).
 *
 * Arguments: "url" (word game feed).
 */
class WordGameFragment : OCVFragment() {

    /**
     * The screen's view comes from onCreateView, so no layout ID is set and nothing runs on
     * inflation.
     */
    override fun setLayoutID() {}

    override fun onViewInflated() {}

    override fun onClick(v: View?) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ComposeView {
        val composeView = ComposeView(requireContext())
        // The composition is disposed when the view tree's lifecycle is destroyed, not when the
        // view is detached.
        composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        composeView.setContent {
            val url = arguments.get("url") as String? ?: ""
            // Keying the view model by url gives each feed its own instance; a missing url becomes
            // an empty key.
            val vm = viewModel<WordGameViewModel>(key = url, factory = viewModelProviderFactoryOf { WordGameViewModel(url) })
            val feed by vm.wordGameFeed.collectAsState()
            // Words are upper-cased with the English locale so they compare equal to the
            // upper-cased input; a null word list counts as empty.
            val words = feed.words?.map { it.uppercase(Locale.ENGLISH) } ?: listOf()
            // The empty branch also keeps words.random() in Game from running on an empty list,
            // which would throw.
            if (words.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else {
                Game(words, feed.dictionary ?: mapOf())
            }
        }
        return composeView
    }

    @Composable
    private fun Game(words: List<String>, dictionary: Map<String, List<String>>) {
        // State is keyed on words, so a new word list restarts the game with a fresh random
        // answer.
        val answer = remember(words) { mutableStateOf(words.random()) }
        val guesses = remember(words) { mutableStateListOf<String>() }
        val input = remember(words) { mutableStateOf("") }
        // Only the latest guess can solve the game, since guessing stops once it is solved.
        val solved = guesses.lastOrNull() == answer.value
        val over = solved || guesses.size >= MAX_GUESSES

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = "Guess the ${answer.value.length}-letter word", fontSize = 18.sp)
            // Rows past the guesses made have null marks and draw as white, empty tiles; each row
            // has one tile per answer letter.
            for (row in 0 until MAX_GUESSES) {
                Row(horizontalArrangement = Arrangement.Center, modifier = Modifier.padding(top = 6.dp)) {
                    val guess = guesses.getOrNull(row)
                    val marks = guess?.let { markGuess(it, answer.value) }
                    for (i in answer.value.indices) {
                        val color = when (marks?.get(i)) {
                            Mark.CORRECT -> Color(0xFF43A047)
                            Mark.PRESENT -> Color(0xFFF9A825)
                            Mark.ABSENT -> Color(0xFF757575)
                            null -> Color.White
                        }
                        Box(
                            modifier = Modifier
                                .padding(3.dp)
                                .size(44.dp)
                                .background(color, RoundedCornerShape(4.dp))
                                .border(1.dp, Color.LightGray, RoundedCornerShape(4.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = guess?.getOrNull(i)?.toString() ?: "",
                                color = if (marks == null) Color.Black else Color.White,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
            if (!over) {
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { value -> input.value = value.filter { it.isLetter() }.take(answer.value.length).uppercase(Locale.ENGLISH) },
                    singleLine = true,
                    label = { Text("Your guess") },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp)
                )
                Button(
                    onClick = {
                        val guess = input.value
                        val allowed = dictionary[guess.length.toString()]?.map { it.uppercase(Locale.ENGLISH) } ?: listOf()
                        when {
                            guess.length != answer.value.length -> mAct.displayToast("The word has ${answer.value.length} letters")
                            // A rejected guess stays in the field and uses no try.
                            guess !in allowed && guess !in words -> mAct.displayToast("Not in the word list")
                            else -> {
                                guesses.add(guess)
                                input.value = ""
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                ) {
                    Text("Guess")
                }
            } else {
                Text(
                    text = if (solved) "Solved in ${guesses.size}!" else "The word was ${answer.value}",
                    fontSize = 20.sp,
                    modifier = Modifier.padding(top = 16.dp)
                )
                // The new answer may repeat the last one, since it is drawn from all words.
                Button(
                    onClick = {
                        answer.value = words.random()
                        guesses.clear()
                        input.value = ""
                    },
                    modifier = Modifier.padding(top = 8.dp)
                ) {
                    Text("Play Again")
                }
            }
        }
    }

    private enum class Mark { CORRECT, PRESENT, ABSENT }

    /** Marks each letter; a letter that repeats counts as present only as often as the answer holds it. */
    private fun markGuess(guess: String, answer: String): List<Mark> {
        // Two passes keep repeated letters honest: the first marks exact matches and counts the
        // answer's unmatched letters, the second spends those counts from left to right.
        val marks = MutableList(guess.length) { Mark.ABSENT }
        val left = HashMap<Char, Int>()
        for (i in guess.indices) {
            // answer.getOrNull guards positions past the answer's end, though accepted guesses
            // always match its length.
            if (guess[i] == answer.getOrNull(i)) marks[i] = Mark.CORRECT
            else answer.getOrNull(i)?.let { left[it] = (left[it] ?: 0) + 1 }
        }
        for (i in guess.indices) {
            if (marks[i] == Mark.CORRECT) continue
            // Example with answer APPLE and guess PAPER: the middle P is correct, leaving A, P, L,
            // E to spend, so P, A and E turn present and R stays absent; guess PPPPP gives only
            // positions 1 and 2 correct and the rest absent.
            val count = left[guess[i]] ?: 0
            if (count > 0) {
                marks[i] = Mark.PRESENT
                left[guess[i]] = count - 1
            }
        }
        return marks
    }

    companion object {
        /**
         * Number of tile rows, and so of tries, per game.
         */
        private const val MAX_GUESSES = 6

        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            // Binds the coordinator activity and stores args under "args".
            val fragment = WordGameFragment()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
