package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * An image row of the main screen (manifest "image"/"image1"): the image, its height as a ratio of
 * the screen width, and the feature opened on tap.
 * (No file of the tree reads these fields yet.)
 */
data class ImageObject(
    @field:Json(name = "featureID") val featureID: String?,
    @field:Json(name = "imageURL") val imageURL: String?,
    @field:Json(name = "ratio") val ratio: Double?
) : Serializable
