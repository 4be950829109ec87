/*
 * Each constant carries its cell layout resource. BlogAdapter checks LARGE to prefer big images
 * and INMATES to open entries as inmate details.
 */
package com.norvario.core.features.blog

import com.norvario.core.R

/**
 * The cell styles of a blog list and the layout of each: DEFAULT a thumbnail beside the title,
 * summary and date; LARGE a full-width image above them; LIST a compact row (also used in
 * landscape); INMATES a portrait photo beside the name and details.
 */
enum class LayoutType(val layout: Int) {
    DEFAULT(R.layout.blog_cell),
    LARGE(R.layout.blog_cell_large),
    LIST(R.layout.blog_cell_list),
    INMATES(R.layout.blog_cell_inmate)
}
