/*
 * A RecyclerView that only forwards its context and XML attributes to the superclass constructor,
 * adding no behaviour.
 */
package de.obsano.paintandguess;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class NotificationView extends RecyclerView {

    public NotificationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}
