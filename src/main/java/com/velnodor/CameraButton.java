/*
 * Draws a red progress ring over a floating action button. onDraw strokes an arc that starts at
 * the top and sweeps clockwise by the current angle, so 360 closes the circle. setAngle only
 * stores the angle and does not redraw; clearDrawing sets it to zero and invalidates.
 */
package com.velnodor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

@SuppressLint("ViewConstructor")
class CameraButton extends FloatingActionButton {

    /**
     * Canvas angles run clockwise from three o'clock, so 270 puts the arc's start at twelve
     * o'clock.
     */
    private static final int START_ANGLE_POINT = 270;
    private final Paint paint;
    private final RectF rect;
    Canvas canvas = null;
    private float angle;

    public CameraButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(15);
        paint.setColor(Color.RED);

        // 160 dp in pixels; at density 2 this is 320, giving an arc box from 15 to 305, inset by
        // the stroke width.
        int measuredWidth = (int) (160 * Resources.getSystem().getDisplayMetrics().density);
        rect = new RectF(15, 15, measuredWidth - 15, measuredWidth - 15);

        angle = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.canvas = canvas;
        canvas.drawArc(rect, START_ANGLE_POINT, angle, false, paint);

    }

    void clearDrawing() {
        setAngle(0);
        invalidate();
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }
}
