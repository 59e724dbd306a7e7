// Stand-in for the PinLockView library's IndicatorDots (com.andrognito.pinlockview): a row of
// dots, one per PIN digit, filled for the digits entered so far. PinLockView drives it once it
// is attached with PinLockView.attachIndicatorDots.
package com.andrognito.pinlockview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class IndicatorDots extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float diameter;
    private final float spacing;
    private int pinLength = PinLockView.DEFAULT_PIN_LENGTH;
    private int filled;

    public IndicatorDots(Context context) {
        this(context, null);
    }

    /**
     * Dot size, spacing and colour are fixed here (14 dp dots, 16 dp apart, the theme's primary
     * text colour), and attrs only reach View; the library's IndicatorDots also reads its own dot
     * attributes from them.
     */
    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        diameter = 14 * density;
        spacing = 16 * density;
        paint.setStrokeWidth(2 * density);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        paint.setColor(a.getColor(0, Color.GRAY));
        a.recycle();
    }

    void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        requestLayout();
        invalidate();
    }

    void updateDot(int length) {
        filled = length;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = (int) Math.ceil(pinLength * diameter + (pinLength - 1) * spacing)
                + getPaddingLeft() + getPaddingRight();
        int h = (int) Math.ceil(diameter) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float total = pinLength * diameter + (pinLength - 1) * spacing;
        float x = (getWidth() - total) / 2 + diameter / 2;
        float y = getHeight() / 2f;
        float r = diameter / 2 - paint.getStrokeWidth() / 2;
        for (int i = 0; i < pinLength; i++) {
            paint.setStyle(i < filled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            canvas.drawCircle(x, y, r, paint);
            x += diameter + spacing;
        }
    }
}
