/*
 * Orders items by title with case-sensitive String.compareTo, so "Zoo" sorts before "apple".
 */
package com.norvario.core.manifest.builders

import com.norvario.core.models.OCVItem

internal object TitleComparator: Comparator<OCVItem> {
    override fun compare(o1: OCVItem, o2: OCVItem): Int {
        return o1.title.compareTo(o2.title)
    }
}
