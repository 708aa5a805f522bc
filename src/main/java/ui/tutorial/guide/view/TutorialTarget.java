/*
 * Builds a full-screen Overlay in code and adds it last to the activity's content frame, so it
 * covers every view there. The Overlay dims everything and draws a highlight circle around the
 * target when shape is 1. On each layout it moves the title and text block to the half of the
 * screen away from the target's centre. Only condition 2 lets a tap remove it; otherwise it stays
 * and, being clickable, keeps touches from the views below.
 */
package ui.tutorial.guide.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ui.tutorial.guide.view.listener.DismissListener;

/**
 * One tutorial step: dims the activity, rings the target (shape 1) and shows a title and a text.
 * With condition 2 a tap anywhere dismisses the step and calls {@link #dismissListener}.
 */
public class TutorialTarget {

    /**
     * Both are read once during show; changing them afterwards does not affect that overlay.
     */
    public int shape;
    public int condition;
    /**
     * Read at tap time, so it can be set or cleared after show; a null listener is skipped.
     */
    public DismissListener dismissListener;

    private final Activity activity;
    private final View target;
    private String title;
    private String contentText;

    public TutorialTarget(Activity activity, View target, DismissListener listener) {
        this.activity = activity;
        this.target = target;
        this.dismissListener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public void show() {
        final FrameLayout content = activity.findViewById(android.R.id.content);
        final Overlay overlay = new Overlay(activity, target, shape);
        overlay.setClickable(true);

        int pad = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(pad, pad, pad, pad);
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextSize(22);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(Color.WHITE);
        texts.addView(titleView);
        TextView contentView = new TextView(activity);
        contentView.setText(contentText);
        contentView.setTextSize(16);
        contentView.setTextColor(0xFFEEEEEE);
        texts.addView(contentView);
        // Must be set before the overlay is added, because its onLayout reads texts and would
        // throw on null.
        overlay.texts = texts;
        overlay.addView(texts, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (condition == 2) {
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The overlay is removed before the listener runs, so the listener sees the
                    // screen without it.
                    content.removeView(overlay);
                    if (dismissListener != null) {
                        dismissListener.onDismiss(target);
                    }
                }
            });
        }
        content.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // Draws the dim and the ring, and keeps the text on the half away from the target
    private static class Overlay extends FrameLayout {

        private final View target;
        private final int shape;
        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private View texts;

        Overlay(Context context, View target, int shape) {
            super(context);
            this.target = target;
            this.shape = shape;
            // ViewGroups skip onDraw by default; without this call the dim and the circle would
            // never be drawn.
            setWillNotDraw(false);
            float density = context.getResources().getDisplayMetrics().density;
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(3 * density);
            ring.setColor(Color.WHITE);
            fill.setColor(0x33FFFFFF);
        }

        // Target centre and radius, relative to this view
        private float[] circle() {
            int[] targetLocation = new int[2];
            int[] ownLocation = new int[2];
            target.getLocationInWindow(targetLocation);
            getLocationInWindow(ownLocation);
            // Subtracting window positions makes the centre relative to the overlay. A 60x40
            // target at window (100, 400), with the overlay at (0, 80), gives (130, 340); at
            // density 2 the radius is 30 + 16 = 46.
            float cx = targetLocation[0] - ownLocation[0] + target.getWidth() / 2f;
            float cy = targetLocation[1] - ownLocation[1] + target.getHeight() / 2f;
            float radius = Math.max(target.getWidth(), target.getHeight()) / 2f
                    + 8 * getResources().getDisplayMetrics().density;
            return new float[]{cx, cy, radius};
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // super.onLayout runs first so texts has its laid-out height. With the overlay 1000
            // high and texts 200, a target centre above 500 moves texts down by 800; otherwise
            // they sit at the top.
            if (circle()[1] < getHeight() / 2f) {
                texts.setTranslationY(getHeight() - texts.getHeight());
            } else {
                texts.setTranslationY(0);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The translucent white fill is painted over the roughly 70% black dim, so the circle
            // shows lighter but never cuts a hole through to the target.
            canvas.drawColor(0xB3000000);
            if (shape == 1) {
                float[] c = circle();
                canvas.drawCircle(c[0], c[1], c[2], fill);
                canvas.drawCircle(c[0], c[1], c[2], ring);
            }
        }
    }
}
