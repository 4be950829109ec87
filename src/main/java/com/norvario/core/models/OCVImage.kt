/*
 * Wraps a picked image's Uri and reads the image as Base64 text on demand.
 */
package com.norvario.core.models

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.io.Serializable

/**
 * An image the user picked or took, by its content/file Uri (kept as text so the image can be
 * cached with the data it belongs to).
 */
class OCVImage(filePath: Uri) : Serializable {
    /**
     * Uri itself is not Serializable, so only its text form is stored, and filePath parses a fresh
     * Uri on each read.
     */
    private val path: String = filePath.toString()

    val filePath: Uri
        get() = Uri.parse(path)

    /**
     * The image's bytes as Base64 text (no line breaks), or null when the image cannot be read.
     */
    fun getB64Image(context: Context): String? {
        return try {
            // A null stream from openInputStream gives null. use closes the stream even when
            // reading throws, and readBytes loads the whole image into memory.
            context.contentResolver.openInputStream(filePath)?.use { input ->
                Base64.encodeToString(input.readBytes(), Base64.NO_WRAP)
            }
        } catch (e: Exception) {
            // Any failure, such as a missing file or denied permission, returns null instead of
            // throwing.
            null
        }
    }
}
