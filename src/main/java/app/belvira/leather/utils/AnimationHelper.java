/*
 * Loads an animation resource by name at run time and starts it on a view. The end callback reads
 * the listener field only when the animation finishes, so a listener set just after playAnimation
 * is still called.
 */
package app.belvira.leather.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Plays a view animation from res/anim by name ("click", "scale_intro") and, when it ends, tells
 * the listener set at that moment with true. Callers call setListener right after playAnimation,
 * and a later setListener replaces the earlier one.
 */
public class AnimationHelper {

    private final Context context;
    /**
     * One listener is shared by every animation this helper plays, so the end of an earlier
     * animation also reaches the latest listener.
     */
    private AnimationEndListener listener;

    public AnimationHelper(Context context) {
        this.context = context;
    }

    public void playAnimation(View view, String type) {
        // getIdentifier returns 0 for an unknown name, and loadAnimation then throws
        // Resources.NotFoundException.
        int animId = context.getResources().getIdentifier(type, "anim", context.getPackageName());
        Animation animation = AnimationUtils.loadAnimation(context, animId);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    // Always reports true; with a null listener, the end goes unnoticed.
                    listener.onAnimationFinished(true);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    public void setListener(AnimationEndListener listener) {
        this.listener = listener;
    }

    public interface AnimationEndListener {
        void onAnimationFinished(boolean finished);
    }
}
