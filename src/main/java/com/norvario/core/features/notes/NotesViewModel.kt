/*
 * Keeps a notes list and the text being typed for it. saveNote puts a new timestamped item at the
 * front, and deleteNote drops the item held in editingCard. Each change replaces the list in the
 * flow, clears both text fields and writes the list to TransactionCoordinator under the same two
 * keys the init block reads back, so stored notes come back the next time the ViewModel is
 * created.
 */
package com.norvario.core.features.notes

import android.annotation.SuppressLint
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.norvario.core.base.coordinators.TransactionCoordinator
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NotesViewModel : ViewModel() {

    /**
     * Saving or deleting assigns a changed copy of the list, so collectors of noteData are
     * notified by the flow itself.
     */
    private val _noteData = MutableStateFlow(mutableListOf<NoteDataItem>())
    val noteData: StateFlow<List<NoteDataItem>>
        get() = _noteData.asStateFlow()

    val titleText: MutableState<String> = mutableStateOf("")
    val descText: MutableState<String> = mutableStateOf("")
    val editingCard: MutableState<NoteDataItem?> = mutableStateOf<NoteDataItem?>(null)

    @SuppressLint("SimpleDateFormat")
    fun getCurrentTime(): String{
        // Month, day and hour have no leading zero, and hours use a 12-hour clock with an AM/PM
        // marker, in the device's default locale and time zone.
        val sdf = SimpleDateFormat("M/d/yyyy h:mm a")
        val currentDate = Date()
        return sdf.format(currentDate).toString()
    }
    fun saveNote(){
        val notes = _noteData.value.toMutableList()
        // When a card is being edited, its old entry is removed first, so the saved version
        // replaces it at the top instead of appearing twice; only the first item equal to
        // editingCard is removed.
        if(editingCard.value != null){
            notes.remove(editingCard.value)
        }
        notes.add(0, NoteDataItem(
            title = titleText.value,
            description = descText.value,
            editedTime = getCurrentTime()
        ))
        _noteData.value = notes
        clearTexts()
        // This runs after the flow update because cacheNotes reads noteData.value, so the new list
        // is the one written.
        cacheNotes()
    }
    fun deleteNote(){
        // When editingCard is null, nothing matches, and a copy of the unchanged list is assigned.
        _noteData.value = _noteData.value.toMutableList().apply { remove(editingCard.value) }
        clearTexts()
        cacheNotes()
    }
    /**
     * Only the two text fields are reset; editingCard keeps its value.
     */
    fun clearTexts(){
        titleText.value = ""
        descText.value = ""
    }

    private fun cacheNotes(){
        TransactionCoordinator.getInstance().cache(
            "NotesII",
            "MyNotes",
            noteData.value
        )
    }

    // Restore the notes saved by cacheNotes()
    init {
        // A null result leaves the empty starting list in place.
        val res = TransactionCoordinator.getInstance().load<MutableList<NoteDataItem>>("NotesII", "MyNotes")
        res?.let { cards ->
            _noteData.value = cards.toMutableList()
        }
    }
}
