/*
 * Another ImageViewTouch built from layout attributes that keeps the inherited zoom and pan as
 * they are.
 */
package com.zentenia.sticker;

import android.content.Context;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class FocusImageView extends ImageViewTouch {

    public FocusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
