package com.norvario.core.utility.qrManager

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * One answer of a form carried in a QR code: the field's name and its value, as written by
 * QRFormManager ({"key": ..., "value": ...}).
 */
data class QRFormPair(
    @Json(name = "key") val key: String,
    @Json(name = "value") val value: String
) : Serializable
