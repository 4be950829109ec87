/*
 * A string-keyed map that travels through a Bundle as one Serializable, so its values must be
 * serializable too when the Bundle is written out.
 */
package com.norvario.core.utility

import java.io.Serializable

/**
 * The arguments a screen is opened with: a serializable map from argument names ("title", "feed",
 * "toolbar", ...) to values, stored in a fragment's Bundle under the key "args".
 */
class OCVArgs() : HashMap<String, Any?>(), Serializable {

    constructor(vararg pairs: SerialPair) : this() {
        // Pairs are put in order, so a repeated key keeps its last value. Values may be null.
        pairs.forEach { put(it.first, it.second) }
    }

    constructor(vararg pairs: android.util.Pair<String, *>) : this() {
        pairs.forEach { put(it.first, it.second) }
    }

    constructor(key: String, value: Any?) : this() {
        put(key, value)
    }
}
