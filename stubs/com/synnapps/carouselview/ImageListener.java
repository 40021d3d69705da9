package com.synnapps.carouselview;

import android.widget.ImageView;

/**
 * Stand-in for the CarouselView library (not served): fills the image of one carousel page.
 */
public interface ImageListener {
    void setImageForPosition(int position, ImageView imageView);
}
