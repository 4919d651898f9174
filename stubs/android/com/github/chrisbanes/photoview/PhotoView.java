/*
 * Its constructor only calls ImageView's, attaching no gesture handling.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the PhotoView of the library com.github.chrisbanes.photoview, which is not served
 * to this build. It is not that library: it is a plain ImageView, written from the app's own use
 * (PhotoPagerAdapter inflates it from fragment_viewpage and calls setImageBitmap). It shows the
 * image but has no pinch or double-tap zoom.
 */
public class PhotoView extends ImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
