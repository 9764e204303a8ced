package com.zentenia.sticker;

public class DragControllerService {

    public interface DragSource {
    }
}
