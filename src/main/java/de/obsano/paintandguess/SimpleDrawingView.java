/*
 * Shows a bitmap taken from the hosting MainActivity, stretched over a border drawable, and turns
 * finger drags into line segments in relative coordinates. Each move sends the previous and
 * current point to MainActivity, which it assumes is this view's context.
 */
package de.obsano.paintandguess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SimpleDrawingView extends View {

    /**
     * The -1 values mean no touch has happened yet. During a drag these fields hold fractions of
     * the view size.
     */
    private float currX = -1, currY = -1, lastX=-1, lastY=-1;

    public SimpleDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw the bitmap as the background
        Bitmap b = ((MainActivity)getContext()).getBitmap();
        if(b != null) {
            // Create rect, were bitmap should be put into
            Rect src = new Rect(0, 0, b.getWidth(), b.getHeight());
            // Mapping the whole bitmap into the view bounds scales it to any view size, without
            // keeping its aspect ratio.
            Rect dst = new Rect(0, 0, getWidth(), getHeight());
            // Draw drawable as boarder around the view
            Drawable d = getResources().getDrawable(R.drawable.canvas_boarder);
            d.setBounds(0, 0, getWidth(), getHeight());
            d.draw(canvas);
            canvas.drawBitmap(b, src, dst, new Paint());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Convert coordinates into percentages of width/height
        float newX = event.getX()/getWidth();
        float newY = event.getY()/getHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Both points start where the finger goes down, so the first move draws from there
                // and not from where the previous stroke ended.
                lastX = newX;
                lastY = newY;
                currX = newX;
                currY = newY;
                break;
            case MotionEvent.ACTION_MOVE:
                lastX = currX;
                lastY = currY;
                currX = newX;
                currY = newY;

                // Pass coordinates to the main Activity for sending them
                if(isEnabled())
                    ((MainActivity)getContext()).handleLocalDrawing(lastX,lastY,currX,currY);
                break;
            default:
                // Other actions, such as lifting the finger, are not consumed.
                return false;
        }
        return true;
    }
}
