/*
 * Draws three step dots joined by line segments across the view. A dot, and the segment leading
 * into it, use the accent paint up to completedPosition and the grey paint after it.
 * setCompletedPosition stores the step and calls invalidate so onDraw repaints.
 */
package com.lanlera.easyapplocker.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lanlera.easyapplocker.R;

/**
 * The steps of the first-run guide (pattern, confirm, e-mail) as dots on a line; the steps up to
 * the completed position are filled.
 */
public class StepsViewIndicator extends View {
    private static final int STEPS = 3;
    private final Paint donePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint todoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index of the last completed step. At 0 only the first dot is filled, at 2 or more every dot
     * and segment is filled, and a negative value leaves all of them grey.
     */
    private int completedPosition = 0;

    public StepsViewIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        donePaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        // A 4 dp stroke converted to pixels. The grey paint copies it on the next lines so both
        // kinds of line have the same width.
        donePaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        todoPaint.setColor(0xFFBDBDBD);
        todoPaint.setStrokeWidth(donePaint.getStrokeWidth());
    }

    public void setCompletedPosition(int position) {
        completedPosition = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is a quarter of the height, and the centres are spread so the end dots touch
        // the edges. For a 300×40 view the radius is 10 and step = (300−20)/2 = 140, so the
        // centres sit at x = 10, 150 and 290.
        float radius = getHeight() / 4f;
        float step = (getWidth() - 2 * radius) / (STEPS - 1);
        float y = getHeight() / 2f;
        for (int i = 0; i < STEPS; i++) {
            float x = radius + i * step;
            if (i > 0) {
                // Each segment runs from the previous centre to this one and takes this step's
                // colour. With completedPosition 1, the first segment is filled and the second is
                // grey.
                canvas.drawLine(x - step, y, x, y, i <= completedPosition ? donePaint : todoPaint);
            }
            canvas.drawCircle(x, y, radius, i <= completedPosition ? donePaint : todoPaint);
        }
    }
}
