package com.norvario.core.utility

import java.io.Serializable

/** One serializable argument of an [OCVArgs]: its name and its value. */
data class SerialPair(val first: String, val second: Any?) : Serializable
