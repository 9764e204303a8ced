// Stand-in for the Aviary SDK (not served by any registry): the view dragged during a drag;
// the callers only use it as a parameter type.
package com.aviary.android.feather.library.services.drag;

import android.content.Context;
import android.view.View;

public class DragView extends View {
    public DragView(Context context) {
        super(context);
    }
}
