package com.norvario.core.models

import java.io.Serializable

/**
 * A serializable pair of values.
 */
data class OCVPair<A, B>(
    val first: A,
    val second: B
) : Serializable
