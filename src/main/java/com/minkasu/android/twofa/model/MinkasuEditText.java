/*
 * Adds no behaviour to EditText: the code constructor and the XML-inflation constructor both pass
 * straight to the superclass.
 */
package com.minkasu.android.twofa.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** Plain EditText used by the SDK layouts. */
public class MinkasuEditText extends EditText {
    public MinkasuEditText(Context context) {
        super(context);
    }

    public MinkasuEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
