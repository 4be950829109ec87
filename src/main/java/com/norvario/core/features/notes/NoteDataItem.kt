/*
 * Holds one note's title, description and edit time as mutable strings, serializable with Java
 * serialization.
 */
package com.norvario.core.features.notes

import java.io.Serializable

data class NoteDataItem (   var title: String,
                            var description: String,
                            var editedTime: String): Serializable
