/*
 * Builds one channel row for the registration dialog. The constructor inflates the row and makes a
 * tap on it play the channel's sound, and refreshLayout must then be called to fill the row from
 * the PushChannelItem. Every switch change goes through register, either directly or after the PIN
 * dialog. Success, failure and cancel all end in refreshLayout, so the switch settles on
 * item.isRegistered rather than on what the user flipped. The SoundPool comes from the caller and
 * is shared across rows; this class only loads sounds into it and plays them.
 */
package com.norvario.core.features.push_3

import android.annotation.SuppressLint
import android.media.SoundPool
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat

import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.models.PushChannelItem
import com.norvario.core.transactions.FailableDelegate
import com.norvario.model.PushChannelsRegisterDataChannelsItem

/**
 * One push channel row of the registration screens: the channel's title, its alert sound (tapping the
 * row plays it through the shared SoundPool) and a switch that registers or deregisters the channel.
 * Turning on a PIN-protected channel first asks for its PIN.
 */
@SuppressLint("ViewConstructor")
class PushChannelView(
    private val mAct: CoordinatorActivity,
    private val soundPool: SoundPool?,
    private val item: PushChannelItem
) : LinearLayout(mAct) {

    /**
     * Bound once in init from the inflated layout; refreshLayout only writes to them.
     */
    private val title: TextView
    private val sound: TextView
    private val channelSwitch: SwitchCompat

    init {
        // attachToRoot true makes this LinearLayout the parent of the layout's views, so the
        // findViewById calls below search its own children.
        LayoutInflater.from(mAct).inflate(R.layout.push_channel_view, this, true)
        orientation = VERTICAL
        title = findViewById(R.id.push_channel_title)
        sound = findViewById(R.id.push_channel_sound)
        channelSwitch = findViewById(R.id.push_channel_switch)
        // A tap on the row, outside child views that take their own clicks, plays the channel's
        // sound.
        setOnClickListener { playSound() }
    }

    /** Shows the item's current state; the switch listener is set after the state so that it only hears the user. */
    fun refreshLayout() {
        title.text = item.name
        val soundName = item.sound
        // With no sound name the sound line is GONE, so it takes no space in the row.
        if (soundName.isNullOrEmpty()) {
            sound.visibility = View.GONE
        } else {
            sound.visibility = View.VISIBLE
            // Example: "chime.mp3" shows as "chime"; names with any other ending are shown whole.
            sound.text = soundName.removeSuffix(".mp3")
        }
        channelSwitch.setOnCheckedChangeListener(null)
        channelSwitch.isChecked = item.isRegistered
        // Rebuilt from the item on every refresh, e.g. "News registered", so screen readers hear
        // the saved state rather than the flipped one.
        channelSwitch.contentDescription = item.name + if (item.isRegistered) " registered" else " not registered"
        channelSwitch.setOnCheckedChangeListener { _, checked ->
            if (checked && !mAct.isNullOrEmpty(item.protection)) {
                // Only turning a protected channel on asks for a PIN; turning it off goes straight
                // to register.
                askForPin()
            } else {
                // Covers turning off and turning on an unprotected channel; item.pin may be null
                // and becomes an empty string in register.
                register(checked, item.pin)
            }
        }
    }

    private fun askForPin() {
        val pinField = EditText(mAct)
        // Numeric password input: digits only, masked while typing.
        pinField.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        pinField.hint = "PIN"
        // Every exit ends in a refresh: OK through register's callbacks, Cancel and back or
        // outside taps directly. The switch the user turned on therefore falls back unless
        // registration succeeds.
        AlertDialog.Builder(mAct)
            .setTitle(item.name)
            .setMessage("This channel is protected. Enter its PIN to register.")
            .setView(pinField)
            .setPositiveButton(android.R.string.ok) { _, _ -> register(true, pinField.text.toString().trim()) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> refreshLayout() }
            .setOnCancelListener { refreshLayout() }
            .show()
    }

    private fun register(registered: Boolean, pin: String?) {
        val data = PushChannelsRegisterDataChannelsItem()
        data.channelName = item.id
        // A null pin is sent as an empty string.
        data.pin = pin ?: ""
        data.isRegistered = registered
        // registerChannel updates the item and the saved channels on success; the row then shows the
        // item's state, so a failure puts the switch back.
        Push3Handler.registerChannel(mAct, data, item, object : FailableDelegate {
            override fun onSuccess() {
                // Both outcomes refresh through runOnUiThread, whatever thread the delegate is
                // called on.
                mAct.runOnUiThread { refreshLayout() }
            }

            override fun onFailure() {
                mAct.runOnUiThread { refreshLayout() }
            }
        }, true)
    }

    private fun playSound() {
        val soundName = item.sound
        // Nothing plays without a pool or without a sound name.
        if (soundPool == null || soundName.isNullOrEmpty()) return
        val soundRes = Push3Handler.getAlertSound(soundName)
        // SoundPool.load takes a resource id, and 0 is never a valid one, so an unknown name loads
        // nothing.
        if (soundRes == 0) return
        // SoundPool loads asynchronously, so playback waits for this callback; status 0 means the
        // load succeeded. Each tap replaces the listener on the shared pool. play uses full left
        // and right volume, priority 1, no loop (0) and normal rate.
        soundPool.setOnLoadCompleteListener { pool, soundId, status ->
            if (status == 0) pool.play(soundId, 1f, 1f, 1, 0, 1f)
        }
        // Each tap loads the sound again, and the listener above plays the new sound id.
        soundPool.load(mAct, soundRes, 1)
    }
}
