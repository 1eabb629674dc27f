// Stand-in for com.github.chrisbanes:PhotoView (not served in the version the code imports):
// an ImageView with no zoom.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Acts as a plain AppCompatImageView; unlike the library's PhotoView, it has no scale or gesture
 * methods and only the XML-inflation constructor.
 */
public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
