/*
 * STAND-IN (stubs/): the swipe-to-reveal row container of the "AndroidSwipeLayout" library, which no registry
 * here serves. Written from the app's callers (show mode, one drag edge with its panel, click-to-close,
 * listeners, open status, open): the last child is the row surface; dragging it sideways, or open(), slides it
 * away by the panel's width and uncovers the panel, pulled out along the edge.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {
    public enum ShowMode { LayDown, PullOut }

    public enum DragEdge { Left, Top, Right, Bottom }

    public enum Status { Middle, Open, Close }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private ShowMode showMode = ShowMode.PullOut;
    private DragEdge edge = DragEdge.Right;
    private View panel;
    private boolean clickToClose;
    private float downX;
    private boolean dragging;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
    }

    /**
     * A later call here replaces the edge and panel, while the library keeps one panel for each
     * drag edge.
     */
    public void addDrag(DragEdge dragEdge, View child) {
        edge = dragEdge;
        panel = child;
    }

    public void setClickToClose(boolean clickToClose) {
        this.clickToClose = clickToClose;
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public Status getOpenStatus() {
        float offset = Math.abs(surface().getTranslationX());
        if (offset == 0) return Status.Close;
        return offset >= panelWidth() ? Status.Open : Status.Middle;
    }

    public void open() {
        for (SwipeListener l : listeners) l.onStartOpen(this);
        moveTo(edge == DragEdge.Left ? panelWidth() : -panelWidth());
        for (SwipeListener l : listeners) l.onOpen(this);
    }

    public void close() {
        for (SwipeListener l : listeners) l.onStartClose(this);
        moveTo(0);
        for (SwipeListener l : listeners) l.onClose(this);
    }

    private View surface() {
        return getChildAt(getChildCount() - 1);
    }

    private int panelWidth() {
        return panel == null ? 0 : panel.getWidth();
    }

    private void moveTo(float offset) {
        surface().setTranslationX(offset);
        if (panel != null && showMode == ShowMode.PullOut) {
            panel.setTranslationX(edge == DragEdge.Left ? offset - panelWidth() : offset + panelWidth());
        }
        // topOffset is always 0 in this stub, whereas the library also reports the surface's
        // vertical offset.
        for (SwipeListener l : listeners) l.onUpdate(this, (int) offset, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                dragging = Math.abs(event.getX() - downX) > touchSlop;
                return dragging;
            case MotionEvent.ACTION_UP:
                if (clickToClose && getOpenStatus() == Status.Open) {
                    close();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - downX;
        float start = surface().getTranslationX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                // Top and Bottom edges are treated like Right here, sliding the surface sideways,
                // whereas the library drags them vertically.
                float offset = edge == DragEdge.Left ? Math.max(0, Math.min(panelWidth(), start + dx))
                        : Math.min(0, Math.max(-panelWidth(), start + dx));
                downX = event.getX();
                moveTo(offset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // This stub always reports release velocities of 0, while the library passes the
                // drag's real velocity.
                for (SwipeListener l : listeners) l.onHandRelease(this, 0, 0);
                if (Math.abs(surface().getTranslationX()) > panelWidth() / 2f) open();
                else close();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
