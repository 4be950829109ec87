/*
 * Fixed-size ring buffer over a preallocated array whose slots are reused and updated in place.
 * currentIndex counts every slot ever handed out, so items are addressed by that running index,
 * and only the newest values.size of them are still held.
 */
package com.bugsnag.android.performance.internal.util

import androidx.annotation.IntRange
import kotlin.math.max
import kotlin.math.min

internal class FixedRingBuffer<T>(
    @JvmField
    val values: Array<T>,
) {
    @get:IntRange(0, Long.MAX_VALUE)
    var currentIndex: Int = 0
        private set

    val size: Int get() = min(values.size, currentIndex)

    fun next(): T {
        val result = values[currentIndex % values.size]
        currentIndex++
        return result
    }

    fun put(update: (T) -> Unit) =
        update(next())

    fun countItemsBetween(
        @IntRange(0, Long.MAX_VALUE) startInclusive: Int,
        @IntRange(0, Long.MAX_VALUE) endExclusive: Int,
    ): Int {
        // Running index of the oldest slot still held; it is negative until the buffer has
        // wrapped, which the max below absorbs. With 4 slots and currentIndex 6 it is 2, so
        // countItemsBetween(0, 5) returns min(5 - 2, 4) = 3.
        val lowestStoredIdx = currentIndex - values.size

        /* if the endExclusive index is before anything currently stored in the buffer we're done ... */
        if (endExclusive < lowestStoredIdx) {
            return 0
        }

        /* tighten the range to the extent of the indices currently stored */
        val start = max(startInclusive, lowestStoredIdx)

        return min(endExclusive - start, size)
    }

    fun forEach(
        @IntRange(0, Long.MAX_VALUE) startInclusive: Int,
        @IntRange(0, Long.MAX_VALUE) endExclusive: Int,
        consumer: (T) -> Unit,
    ) {
        val numToRetrieve = countItemsBetween(startInclusive, endExclusive)
        // Counts back from endExclusive, so the newest items in range are visited oldest first;
        // with the numbers above, running indices 2, 3 and 4 map to slots 2, 3 and 0.
        val startingIdx = endExclusive - numToRetrieve

        for (x in 0 until numToRetrieve) {
            val idx = (startingIdx + x) % values.size
            consumer(values[idx])
        }
    }

    fun forEachIndexed(
        @IntRange(0, Long.MAX_VALUE) startInclusive: Int,
        @IntRange(0, Long.MAX_VALUE) endExclusive: Int,
        consumer: (Int, T) -> Unit,
    ) {
        val numToRetrieve = countItemsBetween(startInclusive, endExclusive)
        val startingIdx = endExclusive - numToRetrieve

        for (x in 0 until numToRetrieve) {
            val idx = (startingIdx + x) % values.size
            consumer(x, values[idx])
        }
    }
}
