package com.lanrizo.theorytest.auxiliary.tutorial;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A view laid over the activity's content: it dims the screen except for a circle or rounded
 * rectangle around the target view, shows an inflated layout placed by gravity, swallows every
 * touch and, unless told otherwise, closes on a tap. A touch listener set on it replaces the
 * closing tap.
 */
public class TutorialOverlay extends FrameLayout {
    private static final int DIM_COLOR = Color.argb(200, 0, 0, 0);

    private final Activity activity;
    private final View target;
    private final int layoutRes;
    private final TutorialListener listener;
    private final TutorialShape shape;
    private final int gravity;
    private final boolean closeOnTouch;
    private final boolean dimEnabled;
    private TutorialCallback dismissListener;

    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF hole = new RectF();
    private final int holePadding;

    private TutorialOverlay(TutorialOverlayBuilder builder) {
        super(builder.activity);
        activity = builder.activity;
        target = builder.target;
        layoutRes = builder.layoutRes;
        listener = builder.listener;
        shape = builder.shape;
        gravity = builder.gravity;
        closeOnTouch = builder.closeOnTouch;
        dimEnabled = builder.dimEnabled;
        dismissListener = builder.callback;
        holePadding = (int) (8 * getResources().getDisplayMetrics().density);
        dimPaint.setColor(DIM_COLOR);
        setWillNotDraw(false);
    }

    /**
     * Inflates the content, hands it to the listener and lays the overlay over the content view.
     */
    public void show() {
        if (layoutRes != 0) {
            View content = LayoutInflater.from(activity).inflate(layoutRes, this, false);
            if (gravity != -1) {
                ((LayoutParams) content.getLayoutParams()).gravity = gravity;
            }
            addView(content);
            if (listener != null) {
                listener.onBind(this, content);
            }
        }
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Takes the overlay off the screen and tells the dismiss listener. Does nothing when it is not
     * shown.
     */
    public void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) {
            return;
        }
        parent.removeView(this);
        if (dismissListener != null) {
            dismissListener.onComplete(null);
        }
    }

    public void setDismissListener(TutorialCallback callback) {
        dismissListener = callback;
    }

    TutorialCallback getDismissListener() {
        return dismissListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (closeOnTouch && event.getAction() == MotionEvent.ACTION_UP) {
            dismiss();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!dimEnabled) {
            return;
        }
        path.reset();
        if (target != null && target.isShown()) {
            int[] targetLocation = new int[2];
            int[] ownLocation = new int[2];
            target.getLocationInWindow(targetLocation);
            getLocationInWindow(ownLocation);
            float left = targetLocation[0] - ownLocation[0];
            float top = targetLocation[1] - ownLocation[1];
            hole.set(left - holePadding, top - holePadding, left + target.getWidth() + holePadding,
                    top + target.getHeight() + holePadding);
            if (shape == TutorialShape.CIRCLE) {
                float radius = Math.max(hole.width(), hole.height()) / 2f;
                path.addCircle(hole.centerX(), hole.centerY(), radius, Path.Direction.CW);
            } else {
                path.addRoundRect(hole, holePadding, holePadding, Path.Direction.CW);
            }
        }
        // An inverse fill paints everything outside the hole.
        path.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.drawPath(path, dimPaint);
    }

    /**
     * Collects the overlay's settings. Left unset, the overlay dims the screen, cuts a circle around
     * the target and closes on a tap.
     */
    public static class TutorialOverlayBuilder {
        private final Activity activity;
        private View target;
        private int layoutRes;
        private TutorialListener listener;
        private TutorialShape shape = TutorialShape.CIRCLE;
        private int gravity = -1;
        private boolean closeOnTouch = true;
        private boolean dimEnabled = true;
        private TutorialCallback callback;

        public TutorialOverlayBuilder(Activity activity) {
            this.activity = activity;
        }

        public TutorialOverlayBuilder setTarget(View view) {
            target = view;
            return this;
        }

        public TutorialOverlayBuilder setLayout(int layoutRes, TutorialListener listener) {
            this.layoutRes = layoutRes;
            this.listener = listener;
            return this;
        }

        public TutorialOverlayBuilder setShape(TutorialShape shape) {
            this.shape = shape;
            return this;
        }

        /**
         * Places the inflated layout; without it the layout keeps the gravity its XML gives.
         */
        public TutorialOverlayBuilder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public TutorialOverlayBuilder closeOnTouch(boolean close) {
            closeOnTouch = close;
            return this;
        }

        public TutorialOverlayBuilder setCallback(TutorialCallback callback) {
            this.callback = callback;
            return this;
        }

        public TutorialOverlayBuilder setDimEnabled(boolean dim) {
            dimEnabled = dim;
            return this;
        }

        public TutorialOverlayBuilder dimBackground() {
            return setDimEnabled(true);
        }

        /**
         * The overlay appears without animation anyway.
         */
        public TutorialOverlayBuilder disableAnimation() {
            return this;
        }

        public TutorialOverlay build() {
            return new TutorialOverlay(this);
        }
    }
}
