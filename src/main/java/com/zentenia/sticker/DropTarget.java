package com.zentenia.sticker;

import com.aviary.android.feather.library.services.drag.DragView;

/**
 * A view that drags can be dropped on; its listener decides whether a drop is taken and handles
 * it.
 */
public interface DropTarget {

    interface DropTargetListener {
        boolean acceptDrop(DragControllerService.DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);
        void onDrop(DragControllerService.DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);
    }

    boolean acceptDrop(DragControllerService.DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);
    void onDrop(DragControllerService.DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);
}
