/*
 * Subclasses RecyclerView with only a layout-inflation constructor and an onInterceptTouchEvent
 * override that defers to RecyclerView unchanged.
 */
package de.obsano.paintandguess;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PlayerView extends RecyclerView {

    public PlayerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return super.onInterceptTouchEvent(e);
    }
}
