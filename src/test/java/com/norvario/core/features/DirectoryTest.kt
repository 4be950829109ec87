/*
 * Tests the directory content through one StartHarness per test, with a new process prepared
 * before each one. Each test launches the app, taps through one feature, and checks the visible
 * texts, view state, or started intents. The persistence tests call restart(), which destroys the
 * activity, starts a new process and launches again, so only stored data can make the later
 * assertions pass. The helpers search every window, dialogs included, and drain Robolectric's
 * queue of started activities.
 */
package com.norvario.core.features

import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.norvario.core.R
import com.norvario.core.StartHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Directory and lists, from the start with stubs/content/directory: contacts (directory, plain
 * list, bio and icon cards, search, the 911 popup and a contact's intents), emergency info,
 * the two checklists, reminders and notes; what is kept, across a new start of the app.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DirectoryTest {

    /**
     * JUnit makes a new instance of the class for each test, so each test gets its own harness on
     * the same content.
     */
    private val harness = StartHarness(File("stubs/content/directory").absoluteFile)

    private fun texts() = harness.visibleTexts()

    /**
     * Runs before every test, so none of them sees the coordinators or state left by an earlier
     * one.
     */
    @Before
    fun newProcess() = StartHarness.newProcess()

    // the app closed and started again in a new process; what it wrote to its files stays
    private fun restart() {
        // The activity goes through pause, stop and destroy before the new process, as it would
        // when the app is closed.
        harness.controller.pause().stop().destroy()
        newProcess()
        harness.launch()
    }

    /**
     * Drains the started-activity queue as in the widget tests; each call returns only intents
     * started since the previous call.
     */
    private fun started() = generateSequence { shadowOf(harness.activity).nextStartedActivity }
        .filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.toList()

    /**
     * Windows are searched in reverse order, so a match in a later window, such as a dialog, wins
     * over the screen behind it. first throws if no view matches. The type must be a TextView or a
     * subclass, because of the cast.
     */
    private fun <T> shown(type: Class<T>, text: String): T = harness.windows().reversed().flatMap { views(it) }
        .filterIsInstance(type).first { (it as TextView).text.toString() == text }

    /**
     * Depth-first list of a view and all its descendants, parent before children.
     */
    private fun views(v: android.view.View): List<android.view.View> =
        listOf(v) + if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    // the check box in the row showing text
    private fun box(text: String): CheckBox {
        // Climbs from the label to the first ancestor that holds any CheckBox; single() fails if
        // that ancestor holds more than one.
        var row = shown(TextView::class.java, text).parent as android.view.ViewGroup
        while (views(row).none { it is CheckBox }) row = row.parent as android.view.ViewGroup
        return views(row).filterIsInstance<CheckBox>().single()
    }

    @Test
    fun contacts() {
        harness.launch()
        // CALL_PHONE is granted before any call tap.
        shadowOf(harness.activity.application).grantPermissions(android.Manifest.permission.CALL_PHONE)
        harness.tap("Directory")
        assertTrue(texts().contains("In case of an emergency please call 911."))
        // "Call 911" opens the popup, and its "Call" button starts the dial intent.
        harness.tap("Call 911")
        harness.tap("Call")
        assertEquals("tel:911", started().single().dataString)

        // a directory: letter headers over the sorted contacts, the feed's groups left out
        val t = texts()
        // The filter keeps only these labels in screen order. "Public Safety" is among them but
        // not expected, which shows that the feed's group is left out of the directory.
        assertEquals(listOf("#", "311 Help Line", "A", "Animal Shelter", "C", "County Clerk"),
            t.filter { it in listOf("#", "311 Help Line", "A", "Animal Shelter", "C", "County Clerk", "Public Safety") })

        harness.tap("County Clerk")
        harness.tap("Email")
        // The mail intent arrives wrapped: the started intent carries the mailto intent in
        // EXTRA_INTENT, as a chooser does.
        assertEquals("mailto:clerk@county.example", started().single().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
        harness.tap("County Clerk")
        harness.tap("Get Directions")
        // The destination is the contact's address, encoded with + for spaces and %2C for the
        // comma.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=100+Main+St%2C+Sample+City", started().single().dataString)
        harness.tap("County Clerk")
        // The first Call is the contact's option; the second confirms it in the popup.
        harness.tap("Call")
        harness.tap("Call")
        assertEquals("tel:5550100", started().single().dataString)

        // search on every field; a search with no match shows the placeholder
        harness.type("library")
        assertTrue(texts().contains("Public Library"))
        assertFalse(texts().contains("County Clerk"))
        harness.type("zzz")
        assertTrue(texts().contains("No results found"))
        harness.back()

        // a plain list with the feed's group headers, as bio cards
        harness.tap("Staff")
        assertTrue(texts().containsAll(listOf("Public Safety", "Sheriff's Office", "Fax: 555-0131")))
        harness.back()
        // icon cards: the fields are icons, the description a dialog entry
        harness.tap("Departments")
        // Icon cards show the address as an icon only, so its text is absent.
        assertFalse(texts().contains("100 Main St, Sample City"))
        harness.tap("County Clerk")
        harness.tap("View Details")
        assertTrue(texts().contains("Marriage licenses, deeds and vehicle titles."))
    }

    @Test
    fun emergencyInfo() {
        harness.launch()
        harness.tap("Emergency Info")
        harness.tap("Start")
        harness.tap("Checklist")
        harness.check("Canned goods")
        // a custom item in a section of the user's choice; it needs a name
        harness.tap("Add")
        harness.tap("Water")
        harness.tap("Save")
        // The empty name field is found by its empty text. Saving with no name sets its error, and
        // the item is not added.
        assertEquals("Please enter an item", shown(EditText::class.java, "").error)
        harness.type("Whistle")
        harness.tap("Save")
        assertTrue(texts().contains("Whistle"))
        // Adding the custom item keeps the check made before it.
        assertTrue(box("Canned goods").isChecked)

        restart()
        harness.tap("Emergency Info")
        harness.tap("Checklist")
        assertTrue(texts().contains("Whistle"))
        // After the restart, the custom item and the check are both kept; the unchecked item below
        // shows that not every box came back checked.
        assertTrue(box("Canned goods").isChecked)
        assertFalse(box("Water purification tablets").isChecked)
    }

    @Test
    fun checklists() {
        harness.launch()
        harness.tap("Storm Checklist")
        assertTrue(texts().containsAll(listOf("Before the storm", "Charge phones", "Listen to the radio")))
        harness.check("Charge phones")
        harness.back()
        // the Go Bag checks an item by its row; its custom items come from the editor, each with a name
        harness.tap("Go Bag")
        // Tapping a row's label checks it; box("Cash") confirms this after the restart.
        harness.tap("Cash")
        harness.tap("Add")
        // The second Add finds the input empty and sets its error.
        harness.tap("Add")
        assertEquals("Please enter an item", harness.activity.findViewById<EditText>(R.id.custom_checklist_input).error)
        harness.type("Flares")
        harness.tap("Add")
        harness.type("Whistle")
        harness.tap("Add")
        harness.tap("Remove")
        harness.tap("Yes")
        // The confirmed removal leaves only Whistle of the two custom items.
        assertEquals(listOf("Whistle"), texts().filter { it == "Flares" || it == "Whistle" })

        restart()
        harness.tap("Storm Checklist")
        assertTrue(box("Charge phones").isChecked)
        assertFalse(box("Stay indoors").isChecked)
        harness.back()
        harness.tap("Go Bag")
        // dropWhile keeps everything from the "Custom" header onward, so Whistle is the only
        // custom item and the last text on screen.
        assertEquals(listOf("Custom", "Whistle"), texts().dropWhile { it != "Custom" })
        assertTrue(box("Cash").isChecked)
        assertFalse(box("ID cards").isChecked)
    }

    @Test
    fun reminders() {
        harness.launch()
        harness.tap("Reminders")
        harness.tap("Add Reminder")
        // A new reminder opens already filled with a title and a date.
        assertTrue(texts().containsAll(listOf("Test the smoke alarms", "12/20/2026")))
        harness.tap("12/20/2026")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2026, 11, 24); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        // The time field is clicked by its id, since its text is not asserted before this.
        harness.activity.findViewById<TextView>(R.id.reminder_detail_time).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(18, 30); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        // The settle lets both picker results reach the screen before Save.
        harness.settle()
        harness.tap("Save")
        // 18:30 from the time picker is shown in 12-hour form as 06:30 PM.
        assertTrue(texts().containsAll(listOf("Test the smoke alarms", "12/24/2026 @ 06:30 PM")))
        // the reminder stays in the app: no alarm, notification or intent goes to Android
        val app = harness.activity.application
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        assertTrue(started().isEmpty())
        harness.tap("Remove")
        // Remove takes the reminder off the list at once, with no confirmation tap.
        assertFalse(texts().contains("Test the smoke alarms"))
    }

    @Test
    fun notes() {
        harness.launch()
        harness.tap("Notes")
        assertTrue(texts().contains("Tap 'Add' to add a new Note"))
        // a new note thrown away leaves the next one empty
        harness.tap("Add")
        harness.type("Draft")
        // The draft is deleted before it is saved, so the next Add must open an empty note.
        harness.tap("Delete")
        harness.tap("Add")
        harness.tap("Save")
        // Saving a note with neither title nor description gives only this toast.
        assertEquals("Please add a title or a description to save the note", harness.newToast())
        harness.type("Groceries")
        harness.tap("Save")
        harness.tap("Add")
        harness.type("Old note")
        harness.tap("Save")
        harness.tap("Groceries")
        // The typed text is added after the existing title, giving "Groceries list".
        harness.type(" list")
        harness.tap("Save")
        harness.tap("Old note")
        // Delete on an opened, saved note removes it from the list.
        harness.tap("Delete")
        assertTrue(texts().contains("Groceries list"))
        assertFalse(texts().contains("Old note"))

        restart()
        harness.tap("Notes")
        assertTrue(texts().contains("Groceries list"))
        // After the restart, the edited title survives and the deleted note stays gone.
        assertFalse(texts().contains("Old note"))
    }
}
