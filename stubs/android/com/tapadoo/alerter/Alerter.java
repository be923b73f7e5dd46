/*
 * STAND-IN (stubs/): the top-of-screen notification banner of the "Alerter" Android library, which no registry
 * here serves. Written from the app's callers (create, text, duration, background colour, click, show,
 * clearCurrent): a text strip laid over the top of the activity's content that hides itself after the duration.
 */
package com.tapadoo.alerter;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Alerter {
    private final Activity activity;
    private final TextView view;
    private long duration = 3000;

    private Alerter(Activity activity) {
        this.activity = activity;
        view = new TextView(activity);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setTextColor(0xFFFFFFFF);
        view.setTag(Alerter.class);
    }

    public static Alerter create(Activity activity) {
        clearCurrent(activity);
        return new Alerter(activity);
    }

    public Alerter setText(int textId) {
        view.setText(textId);
        return this;
    }

    public Alerter setDuration(long milliseconds) {
        duration = milliseconds;
        return this;
    }

    public Alerter setBackgroundColorInt(int color) {
        view.setBackgroundColor(color);
        return this;
    }

    public Alerter setOnClickListener(View.OnClickListener listener) {
        view.setOnClickListener(listener);
        return this;
    }

    public void show() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        view.postDelayed(() -> content.removeView(view), duration);
    }

    /** Removes the banner shown in this activity, if any. */
    public static void clearCurrent(Activity activity) {
        if (activity == null) return;
        ViewGroup content = activity.findViewById(android.R.id.content);
        View shown = content == null ? null : content.findViewWithTag(Alerter.class);
        if (shown != null) content.removeView(shown);
    }
}
