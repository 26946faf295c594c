/*
 * Adds no behaviour to Button: the code constructor and the XML-inflation constructor both pass
 * straight to the superclass.
 */
package com.minkasu.android.twofa.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** Plain Button used by the SDK layouts. */
public class MinkasuButton extends Button {
    public MinkasuButton(Context context) {
        super(context);
    }

    public MinkasuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
