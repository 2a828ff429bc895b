package com.valberix.voicememos.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The waveform view that MediaProgressViewAdapter can take; its attributes are declared under this
 * name.
 */
public class ScrollSquareView extends View {

    public ScrollSquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
