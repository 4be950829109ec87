/*
 * Parses a widget payload from JSON with Moshi and, for a non-English language code, overlays that
 * language's translation onto it. Each declared translation field with a non-null, non-empty
 * value, apart from one named translation, is written onto the payload by reflection, so
 * untranslated fields keep their parsed text.
 */
package com.norvario.core.utility

import android.util.Log
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.WidgetPayload
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

inline fun <reified T : WidgetPayload> translateWidget(rawJSON: String, mAct: ManifestActivity): T {
    val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    // A JSON null makes fromJson return null and the !! throws; this and any parse error occur
    // outside the try, so they reach the caller.
    val payload = moshi.adapter(T::class.java).fromJson(rawJSON)!!
    mAct.languageCode.let { languageCode ->
        if (languageCode == "en") {
            return payload as T
        } else if (payload.translationObject?.containsKey(languageCode) == true) {
            try {
                val translation = payload.translationObject?.get(languageCode)

                translation?.let {
                    val clazz = it.javaClass
                    val fields = clazz.declaredFields

                    for (field in fields) {
                        field.isAccessible = true
                        val fieldValue = field.get(translation)
                        if (fieldValue != null && field.name != "translation" && !(fieldValue is String && fieldValue == "")) {
                            // Copy the non-empty translated value onto the payload
                            field.set(payload, fieldValue)
                        }
                    }
                }
            } catch (e: Exception) {
                // Fields copied before the failure stay on the payload, which is still returned.
                Log.e("Translation", e.message ?: "Error with translating features")
            }
        }
    }
    return payload as T
}
