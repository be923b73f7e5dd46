/*
 * STAND-IN (stubs/): the speech-bubble container of the "BubbleLayout" Android library, which no registry here
 * serves. Written from the app's callers (inflated from a layout, setBubbleColor): a FrameLayout that paints a
 * rounded bubble with an arrow at the bottom centre in the bubble colour behind its children.
 */
package com.daasuu.bl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BubbleLayout extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float arrowHeight;
    private final float cornerRadius;

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        arrowHeight = 8 * density;
        cornerRadius = 8 * density;
        paint.setColor(0xFFFFFFFF);
        setWillNotDraw(false);
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + (int) arrowHeight);
    }

    public void setBubbleColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float bottom = getHeight() - arrowHeight;
        canvas.drawRoundRect(new RectF(0, 0, getWidth(), bottom), cornerRadius, cornerRadius, paint);
        Path arrow = new Path();
        float middle = getWidth() / 2f;
        arrow.moveTo(middle - arrowHeight, bottom);
        arrow.lineTo(middle, getHeight());
        arrow.lineTo(middle + arrowHeight, bottom);
        arrow.close();
        canvas.drawPath(arrow, paint);
        super.onDraw(canvas);
    }
}
