// Stand-in for the library com.github.chrisbanes:PhotoView, which no registry serves. The app only uses
// PhotoView as the ImageView of the FAQ's full-screen image popup (looked up by id, then given to Glide),
// so this stand-in is an AppCompatImageView that fits its image to the view.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Unlike the library, there is no pinch or double-tap zoom and no panning here; images only fit.
 */
public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
