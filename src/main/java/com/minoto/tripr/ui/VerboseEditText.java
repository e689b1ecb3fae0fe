/*
 * An EditText that reports the Back key to one registered OnKeyboardDismissedListener. It sees the
 * key before the input method does, and Back is usually what closes the soft keyboard.
 */
package com.minoto.tripr.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class VerboseEditText extends EditText {

    private OnKeyboardDismissedListener onKeyboardDismissedListener;

    public VerboseEditText(Context context) {
        super(context);
    }

    public VerboseEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerboseEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only one listener is held, so a new call replaces the previous one and passing null removes
     * it.
     */
    public void addOnKeyboardDismissedListener(OnKeyboardDismissedListener onKeyboardDismissedListener) {
        this.onKeyboardDismissedListener = onKeyboardDismissedListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key code is checked, so both the down and up events of one Back press call the
        // listener. The event is still passed on so the keyboard closes as usual.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (onKeyboardDismissedListener != null) {
                onKeyboardDismissedListener.onKeyboardDismissed(this);
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
