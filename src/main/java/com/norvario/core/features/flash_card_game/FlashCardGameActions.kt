/*
 * Handlers the flash-card game screen calls. Each one changes the Compose state it is given or
 * acts on the fragment and its activity.
 */
package com.norvario.core.features.flash_card_game

import androidx.compose.runtime.MutableState
import com.norvario.core.base.coordinators.TransactionCoordinator

// Actions of the flash-card game screen (FlashCardGameFrag).

/** Turns the card over, revealing its answer and the Unsure / Memorized buttons. */
fun flipCard(flipped: MutableState<Boolean>) {
    // Flipping only ever sets the flag; turning the card back is left to unsure and to the game.
    flipped.value = true
}

/** Unsure: the card stays in the pool and is turned back, which draws the next card. */
fun unsure(flipped: MutableState<Boolean>) {
    flipped.value = false
}

/** Dismissing the game-over dialog leaves the game. */
fun FlashCardGameFrag.gameOverDismissRequest() {
    // Leaving goes through the activity's back handling, the same as the back button.
    mAct.onBackPressed()
}

/**
 * Plays the section again: its memorized cards are forgotten (the same key FlashCardGameViewModel
 * caches under) and the screen is rebuilt, so every card is back in the pool.
 */
fun restartGame(frag: FlashCardGameFrag, gameStarted: MutableState<String>) {
    val url = frag.arguments.get("url") as String
    val section = frag.arguments.get("flashCardSection") as String
    // Writing null under section followed by url clears the stored progress for that section of
    // that feed.
    TransactionCoordinator.getInstance().cache("oCVGameIISectionCache", section + url, null)
    // The start state is restored before the rebuild, so the rebuilt screen begins from it.
    gameStarted.value = "defaultState"
    val manager = frag.parentFragmentManager
    // commitNow makes the detach finish, tearing the view down, before the attach recreates it.
    // The new view then reads the cleared progress.
    manager.beginTransaction().detach(frag).commitNow()
    manager.beginTransaction().attach(frag).commitNow()
}
