// Stand-in for the library com.synnapps:carouselview, which no registry serves (see CarouselView).
package com.synnapps.carouselview;

/** Told which page of a {@link CarouselView} was tapped. */
public interface ImageClickListener {
    void onClick(int position);
}
