/*
 * Draws a fixed-size ring split into a stand arc and a sit arc around the view's centre, with a
 * thin white circle outside it. setAngle turns two amounts into sweep angles in proportion to
 * their share of the total and calls invalidate. onDraw then reads those angles and rebuilds the
 * bounds from the current size. Both angles are 0 until setAngle is called.
 */
package com.welnoria.deskup.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.welnoria.deskup.R;

public class TimePlanSectorView extends View {

    private Paint sitPaint, standPaint, outPaint;

    private RectF generalRectF;

    private float standAngle, sitAngle;

    public TimePlanSectorView(Context context) {
        this(context, null);
    }

    public TimePlanSectorView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimePlanSectorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        standPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        standPaint.setDither(true);
        standPaint.setFilterBitmap(true);
        standPaint.setStyle(Paint.Style.STROKE);
        // An 80 px stroke centred on the 200 px radius covers radii 160 to 240.
        standPaint.setStrokeWidth(80);

        // Copied before any colour is set, so all three paints share the stroke style and width.
        // Only the colours, and outPaint's width, differ afterwards.
        sitPaint = new Paint(standPaint);
        outPaint = new Paint(sitPaint);

        standPaint.setColor(getResources().getColor(android.R.color.holo_green_light));
        sitPaint.setColor(getResources().getColor(R.color.colorAccent));

        outPaint.setColor(Color.WHITE);
        outPaint.setStrokeWidth(10);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int centerX = getWidth()/2;
        int centerY = getHeight()/2;
        // The square is always 400 px around the centre, whatever the view's size.
        int left = centerX - 200;
        int top = centerY - 200;
        int right = centerX + 200;
        int bottom = centerY + 200;
        generalRectF = new RectF(left, top, right, bottom);
        // Angle 0 points to 3 o'clock and positive sweeps run clockwise. The stand arc runs
        // counterclockwise from 1°, and the sit arc runs clockwise from 0°.
        canvas.drawArc(generalRectF, 1, -1 * standAngle, false, standPaint);
        canvas.drawArc(generalRectF, 0, sitAngle, false, sitPaint);
        // The radius is 40 + 200 + 5 = 245. With a width of 10 the circle spans 240 to 250, just
        // outside the ring's outer edge at 240.
        canvas.drawCircle(centerX, centerY, 40 + (right-left)/2 + 5, outPaint);
    }

    public void setAngle(int standValue, int sitValue) {
        // A float sum makes the divisions fractional. For example, stand 30 and sit 90 give 1 +
        // 0.25·360 = 91 and 1 + 0.75·360 = 271, which overlap by about 1° near 0°. If both values
        // are 0, the divisions are 0/0f and both angles become NaN.
        float sumValue = standValue + sitValue;
        this.standAngle = (1 + standValue/sumValue*360);
        this.sitAngle = (1 + sitValue/sumValue*360);
        invalidate();
    }
}
