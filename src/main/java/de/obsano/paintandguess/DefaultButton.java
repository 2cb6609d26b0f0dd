/*
 * A button that adds nothing to AppCompatButton: each of its three constructors passes its
 * arguments straight to the matching superclass constructor.
 */
package de.obsano.paintandguess;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class DefaultButton extends AppCompatButton {
    public DefaultButton(Context context) {
        super(context);
    }

    public DefaultButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DefaultButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
