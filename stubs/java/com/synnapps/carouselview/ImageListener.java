// Stand-in for the library com.synnapps:carouselview, which no registry serves (see CarouselView).
package com.synnapps.carouselview;

import android.widget.ImageView;

/** Fills the image view of one page of a {@link CarouselView}. */
public interface ImageListener {
    void setImageForPosition(int position, ImageView imageView);
}
