/*
 * Animates a view's height by rewriting its layout params height on each frame of a 300 ms
 * ValueAnimator and requesting a new layout each time. animateHeight goes from the current
 * measured height to a fixed target and hides the view when that target is 0. expandToContent
 * shows the view, grows it from a given start height with an overshoot, then hands sizing back to
 * wrap-content. Both write to the layout params directly, so the view must already have them.
 */
package app.util;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

public class ViewHeightAnimator {

    public static void animateHeight(final View view, final int targetHeight) {

        // Starts from the measured height, so the view needs to have been measured; an unmeasured
        // view reports 0.
        ValueAnimator animator = ValueAnimator.ofInt(view.getMeasuredHeight(), targetHeight);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                view.getLayoutParams().height = value;
                view.requestLayout();
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) { }
            @Override public void onAnimationRepeat(Animator animation) { }
            @Override public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {
                // ValueAnimator also calls onAnimationEnd after a cancel, so a cancelled collapse
                // still hides the view and any other cancelled change still snaps to targetHeight.
                if (targetHeight == 0) {
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = targetHeight;
                }
            }
        });

        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    public static void expandToContent(final View view, final int startHeight, final int targetHeight) {
        // 1. Zmierz zawartość, aby wiedzieć ile miejsca potrzebuje
        // 2. Ustaw bazową wysokość (startHeight), od której animacja ma RUSZYĆ
        view.measure(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The height is set to startHeight before the view becomes visible, so the first frame
        // drawn is already at the start size.
        view.getLayoutParams().height = startHeight;
        view.setVisibility(View.VISIBLE);

        ValueAnimator animator = ValueAnimator.ofInt(startHeight, targetHeight);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getLayoutParams().height = (int) animation.getAnimatedValue();
                view.requestLayout();
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {}
            @Override public void onAnimationCancel(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                // After the animation, sizing returns to WRAP_CONTENT, so the final height follows
                // the content and may differ from targetHeight.
                view.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            }
        });

        animator.setDuration(300);
        // The overshoot makes the height briefly go past targetHeight before it settles back.
        animator.setInterpolator(new OvershootInterpolator());
        animator.start();
    }
}
