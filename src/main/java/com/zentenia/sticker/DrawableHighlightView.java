package com.zentenia.sticker;

public class DrawableHighlightView {

    public interface OnDeleteClickListener {
        void onDeleteClick();
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
    }
}
