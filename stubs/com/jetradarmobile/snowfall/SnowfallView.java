// Stand-in for the snowfall library's SnowfallView: a view for layouts that draws a handful of
// white flakes falling down its area, one step per frame while it is shown. It never takes
// touches, so the views under it still get them.
package com.jetradarmobile.snowfall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

public class SnowfallView extends View {
    private static final int FLAKES = 12;

    private final Random random = new Random();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] x = new float[FLAKES];
    private final float[] y = new float[FLAKES];
    private final float[] radius = new float[FLAKES];
    private final float[] speed = new float[FLAKES];

    public SnowfallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setAlpha(200);
        setClickable(false);
        setFocusable(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < FLAKES; i++) {
            x[i] = random.nextFloat() * w;
            y[i] = random.nextFloat() * h;
            radius[i] = (2 + random.nextInt(4)) * density;
            speed[i] = (1 + random.nextFloat() * 2) * density;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        for (int i = 0; i < FLAKES; i++) {
            canvas.drawCircle(x[i], y[i], radius[i], paint);
            y[i] += speed[i];
            if (y[i] - radius[i] > h) {
                y[i] = -radius[i];
                x[i] = random.nextFloat() * w;
            }
        }
        if (isAttachedToWindow() && isShown()) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
