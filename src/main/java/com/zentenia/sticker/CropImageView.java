/*
 * An ImageViewTouch built from layout attributes that adds nothing to the zoom and pan it
 * inherits.
 */
package com.zentenia.sticker;

import android.content.Context;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class CropImageView extends ImageViewTouch {

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
