/*
 * Converts WaterCalcFeed to and from a JSON object with the keys defaultType, rateTypes and order,
 * handing each value to a Moshi adapter built once in the constructor. fromJson accepts the keys
 * in any order and rejects explicit nulls, as well as a missing defaultType or rateTypes. When
 * order is absent, it builds the object through a reflected defaults constructor driven by a bit
 * mask instead of the plain constructor. toJson writes all three keys in a fixed order.
 */
package com.norvario.core.features.dynamic_water_calculator

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi adapter for [WaterCalcFeed]. Source JSON shape:
 *   `{"defaultType":"...","rateTypes":{...},"order":[...]}`
 */
@Suppress("unused")
class WaterCalcFeedJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<WaterCalcFeed>() {
    /**
     * The index order here matches the when branches in fromJson: 0 is defaultType, 1 is rateTypes
     * and 2 is order; selectName returns -1 for any other key.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("defaultType", "rateTypes", "order")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "defaultType")

    private val mapOfStringRateTypeDataAdapter: JsonAdapter<Map<String, RateTypeData>> =
        moshi.adapter(
            Types.newParameterizedType(Map::class.java, String::class.java, RateTypeData::class.java),
            emptySet(),
            "rateTypes",
        )

    private val listOfStringAdapter: JsonAdapter<List<String>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(),
            "order",
        )

    /**
     * Looked up by reflection on first need and then reused; concurrent calls may each look it up,
     * and the last write stays.
     */
    @Volatile
    private var constructorRef: Constructor<WaterCalcFeed>? = null

    override fun toString(): String =
        StringBuilder(35)
            .append(STRING_BUILDER)
            .toString()

    override fun fromJson(reader: JsonReader): WaterCalcFeed {
        reader.beginObject()
        var defaultType: String? = null
        var rateTypes: Map<String, RateTypeData>? = null
        var order: List<String>? = null
        // Bit 2 cleared once "order" is read; otherwise the default-args constructor fills it in.
        var mask0 = -1
        while (reader.hasNext()) {
            // If a key appears twice, the later value replaces the earlier one.
            when (reader.selectName(options)) {
                0 -> defaultType =
                    stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("defaultType", "defaultType", reader)
                1 -> rateTypes =
                    mapOfStringRateTypeDataAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("rateTypes", "rateTypes", reader)
                2 -> {
                    order =
                        listOfStringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("order", "order", reader)
                    // -1 and -5 gives -5, clearing only the bit with value 4.
                    mask0 = mask0 and -5
                }
                -1 -> {
                    // Unknown keys are skipped together with their values, so extra fields do not
                    // fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // The mask equals -5 only when order was read, so order is non-null here and the plain
        // constructor can take all three values.
        if (mask0 == -5) {
            return WaterCalcFeed(
                defaultType = defaultType
                    ?: throw Util.missingProperty("defaultType", "defaultType", reader),
                rateTypes = rateTypes
                    ?: throw Util.missingProperty("rateTypes", "rateTypes", reader),
                order = order!!,
            )
        } else {
            // The trailing Int parameter receives the mask, and the marker parameter receives
            // null; with bit 4 still set, the constructor uses its default for order in place of
            // the null passed.
            val localConstructor = constructorRef ?: WaterCalcFeed::class.java
                .getDeclaredConstructor(
                    String::class.java,
                    Map::class.java,
                    List::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { constructorRef = it }
            return localConstructor.newInstance(
                defaultType
                    ?: throw Util.missingProperty("defaultType", "defaultType", reader),
                rateTypes
                    ?: throw Util.missingProperty("rateTypes", "rateTypes", reader),
                order,
                mask0,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: WaterCalcFeed?,
    ) {
        // Nullable values must go through nullSafe(), which handles null before this method is
        // reached.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("defaultType")
        stringAdapter.toJson(writer, value_.defaultType)

        writer.name("rateTypes")
        mapOfStringRateTypeDataAdapter.toJson(writer, value_.rateTypes)

        writer.name("order")
        listOfStringAdapter.toJson(writer, value_.order)
        writer.endObject()
    }

    companion object {
        private const val STRING_BUILDER =
            "GeneratedJsonAdapter(WaterCalcFeed)"
    }
}
