package com.minoto.tripr.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that ignores touches until scrolling is enabled and locks itself again after every
 * finger lift.
 */
public class LockableScrollView extends ScrollView {

    private boolean mScrollable = false;

    public LockableScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setScrollingEnabled(boolean enabled) {
        Log.d("setScroll", enabled + "");
        mScrollable = enabled;
    }

    public boolean isScrollable() {
        return mScrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean ret = false;
        switch (ev.getAction()) {
            // Returning false on down while locked means the rest of that gesture is not delivered
            // here, so its moves cannot scroll.
            case MotionEvent.ACTION_DOWN:
                if (mScrollable) ret = super.onTouchEvent(ev);
                break;
            // Lifting a finger ends the gesture in ScrollView (a fling, the drag state released)
            // and re-locks the view; callers must enable scrolling again before each gesture.
            case MotionEvent.ACTION_UP:
                mScrollable = false;
                ret = super.onTouchEvent(ev);
                break;
            default:
                ret = super.onTouchEvent(ev);
                break;
        }

        return ret;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Log.d("INTERCEPT SCROLL", "mS=" + mScrollable);

        // Don't do anything with intercepted touch events if
        // we are not scrollable
        if (!mScrollable) return false;
        else return super.onInterceptTouchEvent(ev);
    }
}
