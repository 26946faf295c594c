/*
 * Adds no behaviour to TextView: the code constructor and the XML-inflation constructor both pass
 * straight to the superclass.
 */
package com.minkasu.android.twofa.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** Plain TextView used by the SDK layouts. */
public class MinkasuTextView extends TextView {
    public MinkasuTextView(Context context) {
        super(context);
    }

    public MinkasuTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
