package com.zentenia.sticker;

/**
 * Drags between views: a drag starts from a DragSource and ends on a DropTarget.
 */
public class DragControllerService {

    public interface DragSource {
    }
}
