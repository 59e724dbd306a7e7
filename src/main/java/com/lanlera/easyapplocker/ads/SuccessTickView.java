/*
 * Draws a success check mark as two rounded rectangles on a canvas rotated 45 degrees, and
 * animates it. draw reads leftStrokeLength, rightStrokeLength and isLeftStroke. playTickAnimation
 * changes them on each animation frame and calls invalidate, so draw paints the new shape.
 */
package com.lanlera.easyapplocker.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;

import com.lanlera.easyapplocker.R;

public class SuccessTickView extends View {

    /**
     * True makes the left stroke grow from x = 0; false anchors its right end at the corner where
     * it meets the right stroke.
     */
    private boolean isLeftStroke;

    /**
     * -1 means not yet read. It must be declared before the dp fields below, because their
     * initializers call dpToPx in textual order and load it on first use.
     */
    private float density = -1;

    private final float roundRadius = dpToPx(1.2f);

    private final float strokeOffset = dpToPx(3f);

    private final float leftX = dpToPx(15f);

    private final float tickHeight = dpToPx(25f);

    private final float minStroke = dpToPx(3.3f);

    /**
     * The longest the right stroke gets during the overshoot. At density 2 it is (13.4 + 0.5) +
     * 50.5 = 64.4 px.
     */
    private final float maxStroke = dpToPx(6.7f) + tickHeight;

    private float tickCenterX;

    private float leftStrokeLength;

    private float rightStrokeLength;

    private Paint paint;

    public SuccessTickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    //初始化画笔,设置左右线为竖线
    private void initPaint() {
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.success_stroke_color));
        leftStrokeLength = leftX;
        rightStrokeLength = tickHeight;
        isLeftStroke = false;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int x = getWidth();
        int y = getHeight();

        // The canvas is rotated about the view's centre, so the horizontal left bar and the
        // vertical right bar appear as the two arms of a tick.
        canvas.rotate(45, x / 2, y / 2);
        int sy = (int) (y / 1.4);
        float sx = (int) (x / 1.2);
        // The x at which the two strokes meet. For a 100x100 px view at density 2 it is (30.5 +
        // 83) / 2 + 6.5 - 1 = 62.25.
        tickCenterX = (leftX + sx) / 2 + strokeOffset - 1;
        //左边
        RectF rectF = new RectF();
        if (isLeftStroke) {
            rectF.left = 0;
            rectF.right = rectF.left + leftStrokeLength;
            // Both strokes share this baseline. For the 100x100 example it is (71 + 50.5) / 2 =
            // 60.75.
            rectF.top = (sy + tickHeight) / 2;
            rectF.bottom = rectF.top + strokeOffset;
        } else {
            rectF.right = (leftX + sx) / 2 + strokeOffset - 1;
            rectF.left = rectF.right - leftStrokeLength;
            rectF.top = (sy + tickHeight) / 2;
            rectF.bottom = rectF.top + strokeOffset;
        }

        canvas.drawRoundRect(rectF, roundRadius, roundRadius, paint);
        //右边
        RectF rectF1 = new RectF();
        // The right stroke is a bar strokeOffset wide; its bottom sits at the corner and it grows
        // upward by rightStrokeLength.
        rectF1.bottom = (sy + tickHeight) / 2 + strokeOffset - 1;
        rectF1.left = (leftX + sx) / 2;
        rectF1.right = rectF1.left + strokeOffset;
        rectF1.top = rectF1.bottom - rightStrokeLength;
        canvas.drawRoundRect(rectF1, roundRadius, roundRadius, paint);
    }

    /**
     * Converts dp to pixels and adds 0.5 without truncating, so at density 2 15 dp gives 30.5, not
     * 30.
     */
    public float dpToPx(float dp) {
        if (density == -1.0f) {
            DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
            density = displayMetrics.density;
        }
        return dp * density + 0.5f;
    }

    //播放tick动画
    public void playTickAnimation(AnimationListener animationListener) {
        leftStrokeLength = 0;
        rightStrokeLength = 0;
        invalidate();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                if (interpolatedTime > 0.54 && interpolatedTime <= 0.7) {
                    isLeftStroke = true;
                    float ratio = interpolatedTime - 0.54f;
                    leftStrokeLength = (ratio / 0.16f) * tickCenterX;
                    if (interpolatedTime > 0.65) {
                        ratio = interpolatedTime - 0.65f;
                        // The right stroke grows by a factor of (t - 0.65) / 0.19 here and in the
                        // next phase, reaching exactly maxStroke at t = 0.84.
                        rightStrokeLength = (ratio / 0.19f) * maxStroke;
                    }

                    invalidate();
                } else if (interpolatedTime > 0.7 && interpolatedTime <= 0.84) {
                    isLeftStroke = false;
                    float ratio = interpolatedTime - 0.7f;
                    leftStrokeLength = (1 - ratio / 0.14f) * tickCenterX;
                    leftStrokeLength = leftStrokeLength < minStroke ? minStroke : leftStrokeLength;
                    ratio = interpolatedTime - 0.65f;
                    rightStrokeLength = (ratio / 0.19f) * maxStroke;
                    invalidate();
                } else if (interpolatedTime > 0.84 && interpolatedTime <= 1.0f) {
                    isLeftStroke = false;
                    float ratio = interpolatedTime - 0.84f;
                    // At t = 1 the lengths equal leftX and tickHeight, matching the rest state set
                    // by initPaint.
                    leftStrokeLength = minStroke + (leftX - minStroke) * (ratio / 0.16f);
                    rightStrokeLength = tickHeight + (maxStroke - tickHeight) * (1 - ratio / 0.16f);
                    invalidate();
                }

            }
        };
        animation.setDuration(750);
        animation.setStartOffset(100);
        this.startAnimation(animation);
        animation.setAnimationListener(animationListener);
    }

}
