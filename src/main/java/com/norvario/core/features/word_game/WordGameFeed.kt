/*
 * Holds the word game's data as parsed from the feed JSON and in its cached form.
 */
package com.norvario.core.features.word_game

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * The word game's data: the words to guess, and the dictionary of accepted guesses keyed by word
 * length.
 */
class WordGameFeed : Serializable {
    @Json(name = "words") var words: List<String>? = null
    /**
     * Keys are word lengths as text, e.g. "5" for the five-letter guesses the game accepts.
     */
    @Json(name = "dictionary") var dictionary: Map<String, List<String>>? = null
}

/**
 * The cached copy of the word game's data; the dictionary is kept as its lists of words.
 */
class WordGameCache : Serializable {
    var words: List<String>? = null
    var dictionary: List<List<String>>? = null
}
