/*
 * Looks up the drawable for a menu icon key, using the activity held by one shared instance in the
 * process as the context. createInstance must run before getInstance. Until then, getInstance
 * throws a NullPointerException because it applies !! to a null instance. Only the first
 * createInstance call creates the runner, so every lookup resolves against the first activity
 * passed in. getMenuIcon returns null for a null key, matches known keys exactly, and gives a
 * default drawable for any other key.
 */
package com.norvario.core.manifest.runners

import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity

/**
 * The constructor is private, so the only way to get an instance is createInstance. mAct is the
 * Context that every ContextCompat.getDrawable call in getMenuIcon uses, and it stays fixed for
 * the lifetime of the instance.
 */
class ManifestResourceRunner private constructor(val mAct: CoordinatorActivity) {

    /**
     * Holds the shared instance. Callers reach the runner through these two functions instead of
     * constructing it.
     */
    companion object {
        /**
         * Stays null until the first createInstance call, and nothing in this class ever clears it
         * or replaces it afterwards.
         */
        private var instance: ManifestResourceRunner? = null

        /**
         * Only the first call has an effect. A later call with a different activity is ignored,
         * and the runner keeps the activity from the first call.
         */
        fun createInstance(activity: CoordinatorActivity){
            // This check makes repeated calls harmless. Without it, each call would replace the
            // shared runner and the activity it holds.
            if (instance == null) {
                instance = ManifestResourceRunner(activity)
            }
        }

        /**
         * Returns the shared runner without a null check. If createInstance has not run, the !!
         * throws a NullPointerException.
         */
        fun getInstance() = instance!!
    }

    /**
     * Keys must match exactly, including case. For example, "camera" gives R.drawable.camera, but
     * "Camera" or "cameras" falls through to the default drawable. A null key is the only input
     * that skips the lookup entirely.
     */
    fun getMenuIcon(imageType: String?): Drawable? {
        // Keeps a missing key (null result) separate from an unrecognised key (default drawable),
        // so callers can tell the two apart.
        if(imageType != null) {
            // The when tests string equality for each branch in order and picks the first match.
            // Most keys map to the resource with the same name in snake case, such as "submitATip"
            // to submit_a_tip. A few do not follow that pattern, such as "star" to star_filled. To
            // add an icon, add a branch here and a drawable with the referenced name, since
            // R.drawable references are checked at compile time. Any non-null key that matches no
            // branch takes the else branch and returns R.drawable.tableabout.
            return when(imageType) {
                "accident"       -> ContextCompat.getDrawable(mAct, R.drawable.accident)
                "handshake2"     -> ContextCompat.getDrawable(mAct, R.drawable.handshake2)
                "submitATip"     -> ContextCompat.getDrawable(mAct, R.drawable.submit_a_tip)
                "mostWanted"     -> ContextCompat.getDrawable(mAct, R.drawable.most_wanted)
                "syringe"        -> ContextCompat.getDrawable(mAct, R.drawable.syringe)
                "sexOffenders"   -> ContextCompat.getDrawable(mAct, R.drawable.sex_offenders)
                "divisions"      -> ContextCompat.getDrawable(mAct, R.drawable.divisions)
                "building"       -> ContextCompat.getDrawable(mAct, R.drawable.building)
                "behavioralHealth" -> ContextCompat.getDrawable(mAct, R.drawable.behavioral_health)
                "fingerprint"    -> ContextCompat.getDrawable(mAct, R.drawable.fingerprint)
                "camera"         -> ContextCompat.getDrawable(mAct, R.drawable.camera)
                "mobilePhone"    -> ContextCompat.getDrawable(mAct, R.drawable.mobile_phone)
                "family"         -> ContextCompat.getDrawable(mAct, R.drawable.family)
                "infant"         -> ContextCompat.getDrawable(mAct, R.drawable.infant)
                "question"       -> ContextCompat.getDrawable(mAct, R.drawable.question)
                "mapPin"         -> ContextCompat.getDrawable(mAct, R.drawable.map_pin)
                "traffic"        -> ContextCompat.getDrawable(mAct, R.drawable.traffic)
                "programs"       -> ContextCompat.getDrawable(mAct, R.drawable.programs)
                "youtube"        -> ContextCompat.getDrawable(mAct, R.drawable.youtube)
                "photos"         -> ContextCompat.getDrawable(mAct, R.drawable.photos)
                "heartHealth"    -> ContextCompat.getDrawable(mAct, R.drawable.heart_health)
                "report"         -> ContextCompat.getDrawable(mAct, R.drawable.report)
                "review"         -> ContextCompat.getDrawable(mAct, R.drawable.review)
                "ribbon"         -> ContextCompat.getDrawable(mAct, R.drawable.ribbon)
                "alcohol"        -> ContextCompat.getDrawable(mAct, R.drawable.alcohol)
                "school"         -> ContextCompat.getDrawable(mAct, R.drawable.school)
                "search"         -> ContextCompat.getDrawable(mAct, R.drawable.search)
                "social"         -> ContextCompat.getDrawable(mAct, R.drawable.social)
                "comments"       -> ContextCompat.getDrawable(mAct, R.drawable.comments)
                "contacts"       -> ContextCompat.getDrawable(mAct, R.drawable.contacts)
                "cameraConnect"  -> ContextCompat.getDrawable(mAct, R.drawable.camera_connect)
                "profile"        -> ContextCompat.getDrawable(mAct, R.drawable.profile)
                "moreDots"       -> ContextCompat.getDrawable(mAct, R.drawable.more_dots)
                "feedback"       -> ContextCompat.getDrawable(mAct, R.drawable.feedback)
                "calendar"       -> ContextCompat.getDrawable(mAct, R.drawable.calendar)
                "juryDuty"       -> ContextCompat.getDrawable(mAct, R.drawable.jury_duty)
                "cpr"            -> ContextCompat.getDrawable(mAct, R.drawable.cpr)
                "dog"            -> ContextCompat.getDrawable(mAct, R.drawable.dog)
                "eye"            -> ContextCompat.getDrawable(mAct, R.drawable.eye)
                "gun"            -> ContextCompat.getDrawable(mAct, R.drawable.gun)
                "wic"            -> ContextCompat.getDrawable(mAct, R.drawable.wic)
                "bell"           -> ContextCompat.getDrawable(mAct, R.drawable.bell)
                "book"           -> ContextCompat.getDrawable(mAct, R.drawable.book)
                "fire"           -> ContextCompat.getDrawable(mAct, R.drawable.fire)
                "form"           -> ContextCompat.getDrawable(mAct, R.drawable.form)
                "home"           -> ContextCompat.getDrawable(mAct, R.drawable.home)
                "jail"           -> ContextCompat.getDrawable(mAct, R.drawable.jail)
                "link"           -> ContextCompat.getDrawable(mAct, R.drawable.link)
                "mail"           -> ContextCompat.getDrawable(mAct, R.drawable.mail)
                "map1"           -> ContextCompat.getDrawable(mAct, R.drawable.map1)
                "menu"           -> ContextCompat.getDrawable(mAct, R.drawable.menu)
                "news"           -> ContextCompat.getDrawable(mAct, R.drawable.news)
                "star"           -> ContextCompat.getDrawable(mAct, R.drawable.star_filled)
                "team"           -> ContextCompat.getDrawable(mAct, R.drawable.team)
                "vine"           -> ContextCompat.getDrawable(mAct, R.drawable.vine)
                "zoom"           -> ContextCompat.getDrawable(mAct, R.drawable.zoom)
                "handcuffs"      -> ContextCompat.getDrawable(mAct, R.drawable.handcuffs)
                "handshake"      -> ContextCompat.getDrawable(mAct, R.drawable.handshake)
                "alert"          -> ContextCompat.getDrawable(mAct, R.drawable.alert)
                "court"          -> ContextCompat.getDrawable(mAct, R.drawable.court)
                "crime"          -> ContextCompat.getDrawable(mAct, R.drawable.crime)
                "drugs"          -> ContextCompat.getDrawable(mAct, R.drawable.drugs)
                "gavel"          -> ContextCompat.getDrawable(mAct, R.drawable.gavel)
                "globe"          -> ContextCompat.getDrawable(mAct, R.drawable.globe)
                "house"          -> ContextCompat.getDrawable(mAct, R.drawable.house)
                "money"          -> ContextCompat.getDrawable(mAct, R.drawable.money)
                "nurse"          -> ContextCompat.getDrawable(mAct, R.drawable.nurse)
                "phone"          -> ContextCompat.getDrawable(mAct, R.drawable.phone)
                "pills"          -> ContextCompat.getDrawable(mAct, R.drawable.pills)
                "plant"          -> ContextCompat.getDrawable(mAct, R.drawable.plant)
                "price"          -> ContextCompat.getDrawable(mAct, R.drawable.price)
                "stamp"          -> ContextCompat.getDrawable(mAct, R.drawable.stamp)
                "trash"          -> ContextCompat.getDrawable(mAct, R.drawable.trash)
                "virus"          -> ContextCompat.getDrawable(mAct, R.drawable.virus)
                "checklist"      -> ContextCompat.getDrawable(mAct, R.drawable.checklist)
                "warrants"       -> ContextCompat.getDrawable(mAct, R.drawable.warrants)
                "medical"        -> ContextCompat.getDrawable(mAct, R.drawable.medical)
                "playButton"     -> ContextCompat.getDrawable(mAct, R.drawable.play_button)
                "weather"        -> ContextCompat.getDrawable(mAct, R.drawable.weather)
                "pillBottle"     -> ContextCompat.getDrawable(mAct, R.drawable.pill_bottle)
                "notifications"  -> ContextCompat.getDrawable(mAct, R.drawable.notifications)
                "settings"       -> ContextCompat.getDrawable(mAct, R.drawable.settings)
                "thumbsUp"       -> ContextCompat.getDrawable(mAct, R.drawable.thumbs_up)
                "mobilePhone2"   -> ContextCompat.getDrawable(mAct, R.drawable.mobile_phone2)
                "humanResources" -> ContextCompat.getDrawable(mAct, R.drawable.human_resources)
                "heartPulse"     -> ContextCompat.getDrawable(mAct, R.drawable.heart_pulse)
                "inmates"        -> ContextCompat.getDrawable(mAct, R.drawable.inmates)
                "information"    -> ContextCompat.getDrawable(mAct, R.drawable.information)
                else -> {  ContextCompat.getDrawable(mAct, R.drawable.tableabout) }
            }
        } else {
            // Only reached when imageType is null. A key that is present but unknown never returns
            // from here; it gets the default drawable instead.
            return null
        }
    }
}
