// Stand-in for MultiSlider (io.apptik.widget), whose only served version (1.2) lacks the members the app calls.
// Written in Java like the library, so its listeners take platform types as the app's overrides expect.
// A range slider with two thumbs: the track between them is highlighted, and touch drags the nearer thumb.
package io.apptik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MultiSlider extends View {

    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
    }

    public interface OnTrackingChangeListener {
        void onStartTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value);

        void onStopTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value);
    }

    public class Thumb {
        private int value;

        public int getValue() {
            return value;
        }

        /** Kept within the slider's min..max; a change is reported to the value listener. */
        public void setValue(int value) {
            setThumbValue(this, value);
        }
    }

    private final List<Thumb> thumbs = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final int accent;
    private int min = 0;
    private int max = 100;
    private int step = 1;
    private OnThumbValueChangeListener valueListener;
    private OnTrackingChangeListener trackingListener;
    private Thumb dragged;

    public MultiSlider(Context context) {
        this(context, null);
    }

    public MultiSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        radius = 10 * getResources().getDisplayMetrics().density;
        TypedValue typedValue = new TypedValue();
        accent = context.getTheme().resolveAttribute(android.R.attr.colorAccent, typedValue, true)
                && typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT
                ? typedValue.data : Color.DKGRAY;
        // This stub always makes exactly two thumbs and reads no layout attributes, unlike
        // MultiSlider, whose thumb count and scale can be set from XML.
        for (int i = 0; i < 2; i++) thumbs.add(new Thumb());
        thumbs.get(0).value = min;
        thumbs.get(1).value = max;
    }

    public Thumb getThumb(int index) {
        return thumbs.get(index);
    }

    /** Raises max and the thumbs below the new minimum to it. */
    public void setMin(int min) {
        this.min = min;
        if (max < min) max = min;
        for (Thumb thumb : thumbs) if (thumb.value < min) setThumbValue(thumb, min);
        invalidate();
    }

    /** Lowers min and the thumbs above the new maximum to it. */
    public void setMax(int max) {
        this.max = max;
        if (min > max) min = max;
        for (Thumb thumb : thumbs) if (thumb.value > max) setThumbValue(thumb, max);
        invalidate();
    }

    /** The distance between the values a drag stops at. */
    public void setStep(int step) {
        this.step = Math.max(1, step);
    }

    public void repositionThumbs() {
        invalidate();
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener listener) {
        valueListener = listener;
    }

    public void setOnTrackingChangeListener(OnTrackingChangeListener listener) {
        trackingListener = listener;
    }

    private void setThumbValue(Thumb thumb, int value) {
        int clamped = Math.max(min, Math.min(max, value));
        if (clamped == thumb.value) return;
        thumb.value = clamped;
        invalidate();
        if (valueListener != null) valueListener.onValueChanged(this, thumb, thumbs.indexOf(thumb), clamped);
    }

    private float trackStart() {
        return getPaddingLeft() + radius;
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - radius;
    }

    private float position(int value) {
        return max == min ? trackStart() : trackStart() + (value - min) * (trackEnd() - trackStart()) / (max - min);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /**
     * Thumbs are plain circles and the range is a line in the theme accent, drawn here directly
     * rather than from drawables as MultiSlider does.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        paint.setStrokeWidth(radius / 4);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(trackStart(), y, trackEnd(), y, paint);
        paint.setColor(accent);
        canvas.drawLine(position(thumbs.get(0).value), y, position(thumbs.get(thumbs.size() - 1).value), y, paint);
        for (Thumb thumb : thumbs) canvas.drawCircle(position(thumb.value), y, radius, paint);
    }

    /** A drag moves the nearest thumb in steps, no further than its neighbours. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = null;
                for (Thumb thumb : thumbs) {
                    if (dragged == null || Math.abs(position(thumb.value) - event.getX()) <= Math.abs(position(dragged.value) - event.getX())) dragged = thumb;
                }
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (trackingListener != null) trackingListener.onStartTrackingTouch(this, dragged, dragged.value);
                drag(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) drag(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged != null) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) drag(event.getX());
                    if (trackingListener != null) trackingListener.onStopTrackingTouch(this, dragged, dragged.value);
                    dragged = null;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void drag(float x) {
        float fraction = trackEnd() > trackStart() ? (x - trackStart()) / (trackEnd() - trackStart()) : 0f;
        int value = min + Math.round(fraction * (max - min) / step) * step;
        int index = thumbs.indexOf(dragged);
        int lower = index > 0 ? thumbs.get(index - 1).value : min;
        int upper = index < thumbs.size() - 1 ? thumbs.get(index + 1).value : max;
        setThumbValue(dragged, Math.max(lower, Math.min(upper, value)));
    }
}
