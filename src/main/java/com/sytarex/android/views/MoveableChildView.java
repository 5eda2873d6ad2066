/*
 * A plain View with only the inflation constructor and no behavior of its own.
 */
package com.sytarex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MoveableChildView extends View {

    public MoveableChildView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
