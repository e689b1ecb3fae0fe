package com.minoto.tripr.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A slider with two thumbs that selects a range between an absolute minimum and maximum. It is
 * built in code. Dragging a thumb changes its value and tells the listener; setting a value in
 * code does not, so a listener can set values from inside its callback.
 *
 * @param <T> the number type of the values: the callers' sliders are Integer ages
 */
public class RangeSeekBar<T extends Number> extends View {

    private static final int LINE_COLOR = Color.LTGRAY;
    private static final int RANGE_COLOR = Color.rgb(0x33, 0xb5, 0xe5);
    private static final int THUMB_COLOR = Color.WHITE;
    private static final int THUMB_BORDER_COLOR = Color.GRAY;

    private enum Thumb { MIN, MAX }

    private final T absoluteMinValue;
    private final double absoluteMin;
    private final double absoluteMax;

    // The selected values, always within [absoluteMin, absoluteMax] with selectedMin <= selectedMax.
    private double selectedMin;
    private double selectedMax;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float lineHeight;
    private final float padding;

    private Thumb pressedThumb = null;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> listener;

    /**
     * Creates a slider over [absoluteMinValue, absoluteMaxValue] with the whole range selected.
     */
    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMin = absoluteMinValue.doubleValue();
        this.absoluteMax = absoluteMaxValue.doubleValue();
        this.selectedMin = absoluteMin;
        this.selectedMax = absoluteMax;

        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 12 * density;
        lineHeight = 4 * density;
        padding = thumbRadius + 4 * density;
        setFocusable(true);
    }

    public T getSelectedMinValue() {
        return toNumber(selectedMin);
    }

    public T getSelectedMaxValue() {
        return toNumber(selectedMax);
    }

    /**
     * Sets the selected minimum without calling the listener. The value is kept within the
     * absolute range; a minimum above the selected maximum moves the maximum up with it, so
     * setting a new minimum and then a new maximum always gives that pair.
     */
    public void setSelectedMinValue(T value) {
        selectedMin = Math.max(absoluteMin, Math.min(absoluteMax, value.doubleValue()));
        if (selectedMax < selectedMin) {
            selectedMax = selectedMin;
        }
        invalidate();
    }

    /**
     * Sets the selected maximum without calling the listener. The value is kept within the
     * absolute range; a maximum below the selected minimum moves the minimum down with it.
     */
    public void setSelectedMaxValue(T value) {
        selectedMax = Math.max(absoluteMin, Math.min(absoluteMax, value.doubleValue()));
        if (selectedMin > selectedMax) {
            selectedMin = selectedMax;
        }
        invalidate();
    }

    /**
     * With true, the listener is called on every step of a drag and not only when the thumb is
     * released.
     */
    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Turns a position on the scale into a value: the callers' sliders hold whole numbers (ages),
     * so it is rounded to an Integer.
     */
    @SuppressWarnings("unchecked")
    private T toNumber(double value) {
        return (T) Integer.valueOf((int) Math.round(value));
    }

    private float valueToScreen(double value) {
        float usable = getWidth() - 2 * padding;
        if (absoluteMax == absoluteMin) {
            return padding;
        }
        return (float) (padding + (value - absoluteMin) / (absoluteMax - absoluteMin) * usable);
    }

    private double screenToValue(float x) {
        float usable = getWidth() - 2 * padding;
        if (usable <= 0) {
            return absoluteMin;
        }
        double fraction = Math.max(0, Math.min(1, (x - padding) / usable));
        return absoluteMin + fraction * (absoluteMax - absoluteMin);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 200;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int height = (int) (2 * padding);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float minX = valueToScreen(selectedMin);
        float maxX = valueToScreen(selectedMax);

        // The whole line, then the selected part on top of it.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(LINE_COLOR);
        canvas.drawRect(padding, centerY - lineHeight / 2, getWidth() - padding, centerY + lineHeight / 2, paint);
        paint.setColor(RANGE_COLOR);
        canvas.drawRect(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2, paint);

        drawThumb(canvas, minX, centerY, pressedThumb == Thumb.MIN);
        drawThumb(canvas, maxX, centerY, pressedThumb == Thumb.MAX);
    }

    private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pressed ? RANGE_COLOR : THUMB_COLOR);
        canvas.drawCircle(x, y, thumbRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineHeight / 2);
        paint.setColor(THUMB_BORDER_COLOR);
        canvas.drawCircle(x, y, thumbRadius, paint);
    }

    /**
     * Picks the thumb under x, or null. When both thumbs are under x, the side of the touch
     * decides, and where they sit on top of each other the one that can still move is taken.
     */
    private Thumb findThumb(float x) {
        float minX = valueToScreen(selectedMin);
        float maxX = valueToScreen(selectedMax);
        boolean onMin = Math.abs(x - minX) <= 2 * thumbRadius;
        boolean onMax = Math.abs(x - maxX) <= 2 * thumbRadius;
        if (onMin && onMax) {
            if (x < minX) {
                return Thumb.MIN;
            } else if (x > maxX) {
                return Thumb.MAX;
            }
            return selectedMax >= absoluteMax ? Thumb.MIN : Thumb.MAX;
        } else if (onMin) {
            return Thumb.MIN;
        } else if (onMax) {
            return Thumb.MAX;
        }
        return null;
    }

    /**
     * Moves the pressed thumb to x, keeping the minimum at or below the maximum. Returns whether
     * the selected value changed.
     */
    private boolean trackTouch(float x) {
        // Whole numbers only, so the thumb snaps to them while dragging.
        double value = Math.round(screenToValue(x));
        if (pressedThumb == Thumb.MIN) {
            double newMin = Math.min(value, selectedMax);
            if (newMin != selectedMin) {
                selectedMin = newMin;
                return true;
            }
        } else if (pressedThumb == Thumb.MAX) {
            double newMax = Math.max(value, selectedMin);
            if (newMax != selectedMax) {
                selectedMax = newMax;
                return true;
            }
        }
        return false;
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = findThumb(event.getX());
                if (pressedThumb == null) {
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                // Keeps a scrolling parent from taking over the drag.
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    if (trackTouch(event.getX()) && notifyWhileDragging) {
                        notifyListener();
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (pressedThumb != null) {
                    trackTouch(event.getX());
                    pressedThumb = null;
                    setPressed(false);
                    invalidate();
                    notifyListener();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressedThumb = null;
                setPressed(false);
                invalidate();
                return true;
        }
        return true;
    }

    /**
     * Called when the user changes the selected range by dragging a thumb.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }
}
