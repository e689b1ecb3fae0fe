/*
 * This callback is invoked by VerboseEditText, passing itself, when Back reaches it before the
 * keyboard.
 */
package com.minoto.tripr.ui;

import android.view.View;

public interface OnKeyboardDismissedListener {

    public void onKeyboardDismissed(View view);
}
