/*
 * Builds map marker bitmaps for a category of pins: a PinType is read from JSON (color, icon,
 * title) and getMarker layers an icon from PinIcon onto a tinted pin background from PinColor.
 * Both enums keep lazily loaded bitmaps in their companion objects, filled on first use from the
 * passed Resources and then reused. getMarker copies nothing back into these caches, so they are
 * shared by every PinType.
 */
package com.norvario.core.models

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LightingColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import com.norvario.core.R
import com.squareup.moshi.Json
import java.io.ObjectInputStream
import java.io.Serializable
import java.util.Vector

data class PinType(
    var isChecked: Boolean = false,
    @field:Json(name = "color")
    var color: String?,
    @field:Json(name = "icon")
    var icon: String?,
    @field:Json(name = "title")
    var title: String?
) : Serializable, Comparable<PinType> {
    /**
     * Transient fields are skipped by Java serialization, so readObject has to restore them after
     * deserialization.
     */
    @Transient
    var pinColor = PinColor.RED
    @Transient
    var pinIcon: PinIcon = PinIcon.WHITECIRCLE

    constructor() : this(false, "", "", "")

    /**
     * Deserialization does not run property initializers, so without these resets pinColor and
     * pinIcon would be left null after reading.
     */
    private fun readObject(input: ObjectInputStream) {
        input.defaultReadObject()
        pinColor = PinColor.RED
        pinIcon = PinIcon.WHITECIRCLE
    }

    /**
     * Draws the icon on the background using a 150-unit layout, then scales the whole marker to
     * 100 by 100. For example, a 300×300 background scales the icon by 2 and the result by 1/3.
     */
    fun getMarker(resources: Resources): Bitmap {
        // This title skips composition and returns the plain pin resource.
        if (title == "userGenerated") {
            return BitmapFactory.decodeResource(resources, R.drawable.pinred)
        }
        val iconBitmap = pinIcon.getIcon(resources)
        val background = pinColor.getPinBackground(resources)
        val result: Bitmap =
            Bitmap.createBitmap(background.width, background.height, background.config)
        val myCanvas = Canvas(result)
        myCanvas.drawBitmap(background, Matrix(), null)
        val sx = (result.width / 150.0f).toFloat()
        val sy = (result.height / 150.0f).toFloat()
        val m = Matrix()
        m.postScale(sx, sy)
        myCanvas.drawBitmap(iconBitmap, m, null)
        val sx2 = (100.0f / result.width).toFloat()
        val sy2 = (100.0f / result.height).toFloat()
        val m2 = Matrix()
        m2.postScale(sx2, sy2)
        val scaled: Bitmap = Bitmap.createBitmap(result, 0, 0, result.width, result.height, m2, false)
        // The full-size composite is freed once its scaled copy exists; only the copy is returned.
        result.recycle()
        return scaled
    }

    enum class PinIcon {
        ANIMAL, ARSON, ASSAULT, BURGLARY, BUSINESS, CAPITALX, CAR, CHECKMARK, CONSTRUCTION, COURTHOUSE, DISTURBINGTHEPEACE, DOLLAR, DRUGS, DUI, EMA, FEMALE, FILLEDCIRCLE, FIREDEPARTMENT, FRAUD, HANDICAP, HOMICIDE, HOSPITAL, HOUSE, INFORMATION, JAIL, LETTERC, LETTERP, LETTERS, LIBRARY, MALE, MOTORVEHICLETHEFT, PARKING, PLANE, POLICESTATION, RECREATIONALACTIVITIES, RESTAURANT, ROBBERY, SANDBAG, SCHOOL, SEXOFFENDERS, SHELTERS, SHERIFF, SPORTS, STAR, THEFTLARCENY, TRAFFICCONE, TREE, VANDALISM, VEHICLEBREAKIN, WEAPONS, WHITECIRCLE;

        fun getIcon(resources: Resources): Bitmap {
            if (sprites == null) {
                setIcons(resources)
            }
            // Sprite list order follows the enum, so ordinal selects the matching icon.
            return sprites!![ordinal] as Bitmap
        }

        companion object {
            private lateinit var spritesheet: Bitmap
            private var sprites: Vector<Bitmap>? = null
            fun setIcons(resources: Resources) {
                val opts = BitmapFactory.Options()
                // Disables density scaling so that the sheet height matches the pixel size of one
                // square icon.
                opts.inScaled = false
                spritesheet = BitmapFactory.decodeResource(resources, R.drawable.spritesheet, opts)
                val step = spritesheet.height
                sprites = Vector()
                // Square icons laid out side by side, one per enum entry
                for (i in 0..step * 50 step step) {
                    val iconBitmap: Bitmap = Bitmap.createBitmap(spritesheet, i, 0, step, step)
                    sprites?.add(iconBitmap)
                }
            }
        }
    }

    enum class PinColor(private val hex: String) {
        REDORANGE("#f44236"), HOTPINK("#e91f63"), PURPLE("#9c28b1"), BLUE("#3f51b5"), TURQUOISE("#01bcd5"), LIGHTGREEN(
            "#4cb050"
        ),
        YELLOW("#e3c800"), ORANGE("#ff9700"), BROWN("#795547"), LIGHTGRAY("#9e9e9e"), BLACK("#000000"), SEAGREEN(
            "#0e5c68"
        ),
        GREEN("#3f652d"), ADOBE("#933304"), GRAY("#3a3c3e"), RED("#98041b"), FLATPURPLE("#593482"), FLATPINK(
            "#ee62a2"
        ),
        TAN("#f0a30a"), LIMEGREEN("#a4c400");

        val pinColor: Int
            get() = Color.parseColor(hex)

        /**
         * Tints a mutable copy of the shared reference pin, so the cached bitmap is left unchanged
         * for other colors.
         */
        fun getPinBackground(resources: Resources): Bitmap {
            if (referencePin == null) {
                setReferencePin(resources)
            }
            val background = referencePin?.copy(referencePin!!.config, true) as Bitmap
            val paint = Paint()
            // Multiplies each pixel's RGB by this color's channels, then adds the given amount.
            val filter: ColorFilter = LightingColorFilter(
                pinColor,
                1
            )
            paint.colorFilter = filter
            val canvas = Canvas(background)
            // Draws the copy onto itself through the filter, replacing its pixels with the tinted
            // version.
            canvas.drawBitmap(background, 0f, 0f, paint)
            return background
        }

        companion object {
            var referencePin: Bitmap? = null
            fun setReferencePin(resources: Resources) {
                referencePin = BitmapFactory.decodeResource(resources, R.drawable.pin)
            }
        }
    }

    /**
     * Sorts by title only; compareValues puts a null title before any non-null one.
     */
    override fun compareTo(other: PinType): Int {
        return compareValues(title, other.title)
    }
}
