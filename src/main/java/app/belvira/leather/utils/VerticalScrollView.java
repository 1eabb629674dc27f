/*
 * onInterceptTouchEvent follows each gesture from its ACTION_DOWN point. Once a move has gone
 * further sideways than the touch slop and further sideways than up or down, it stops intercepting
 * for the rest of that gesture. Otherwise ScrollView decides.
 */
package app.belvira.leather.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * A ScrollView that takes only vertical drags: a drag that is more horizontal than vertical is
 * left to the children (for example an image slider inside it).
 */
public class VerticalScrollView extends ScrollView {

    /**
     * The distance a finger must move before it counts as a drag, scaled for the screen's density.
     */
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean horizontalDrag;

    public VerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Each new gesture starts undecided.
                horizontalDrag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - downX);
                float dy = Math.abs(event.getY() - downY);
                // Example with a slop of 16: a move of dx 20, dy 5 marks the gesture horizontal. A
                // move of dx 20, dy 30, or one of dx 10, dy 2, is left to ScrollView.
                if (!horizontalDrag && dx > touchSlop && dx > dy) {
                    horizontalDrag = true;
                }
                // The flag stays set, so a later move that turns vertical does not take the
                // gesture back from the child.
                if (horizontalDrag) {
                    return false;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(event);
    }
}
