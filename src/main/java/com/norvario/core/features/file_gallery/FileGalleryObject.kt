/*
 * Wraps a gallery item's date as the Long read from the JSON key sec.
 */
package com.norvario.core.features.file_gallery

import com.squareup.moshi.Json
import java.io.Serializable

data class FileGalleryObject(
    @Json(name = "sec")
    val sec: Long,
) : Serializable
