package com.zentenia.sticker;

import com.aviary.android.feather.library.services.drag.DragView;

public interface DropTarget {

    interface DropTargetListener {
        boolean acceptDrop(DragControllerService.DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);
        void onDrop(DragControllerService.DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);
    }
}
