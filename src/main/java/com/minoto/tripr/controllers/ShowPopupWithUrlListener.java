package com.minoto.tripr.controllers;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Dialog click listener that passes each click, with its stored url and activity, to
 * Backend.onPopupUrlConfirmed.
 */
final class ShowPopupWithUrlListener implements DialogInterface.OnClickListener {

    private final Activity activity;
    private final String url;

    private ShowPopupWithUrlListener(String url, Activity activity) {
        this.url = url;
        this.activity = activity;
    }

    public static DialogInterface.OnClickListener create(String url, Activity activity) {
        return new ShowPopupWithUrlListener(url, activity);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Backend.onPopupUrlConfirmed(url, activity, dialog, which);
    }
}
