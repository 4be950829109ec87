/*
 * Each slide is built by one of two constructors, remote or local. The fields of the other kind
 * stay null.
 */
package com.norvario.core.models

import android.graphics.drawable.Drawable

/**
 * One slide of an image carousel: an image URL with its thumbnail URL, or a local drawable with a
 * title.
 */
class CarouselItem {
    var imageURL: String? = null
    var thumbURL: String? = null
    var drawable: Drawable? = null
    var title: String? = null

    /**
     * Leaves drawable and title null.
     */
    constructor(imageURL: String?, thumbURL: String?) {
        this.imageURL = imageURL
        this.thumbURL = thumbURL
    }

    /**
     * Leaves imageURL and thumbURL null.
     */
    constructor(drawable: Drawable?, title: String?) {
        this.drawable = drawable
        this.title = title
    }
}
