/*
 * Base activity with a single ProgressDialog: showProgressDialog creates and shows an
 * indeterminate one, and hideProgressDialog dismisses the last one shown, so show must be called
 * first.
 */
package com.minoto.tripr.interfaces;

import android.app.ProgressDialog;
import android.support.v7.app.AppCompatActivity;

public class AppCompatActivityWithProgressDialog extends AppCompatActivity {
    ProgressDialog progressDialog;

    public void showProgressDialog(String title, String message) {
        progressDialog = ProgressDialog.show(AppCompatActivityWithProgressDialog.this, title, message, true);
    }

    public void hideProgressDialog() {
        progressDialog.dismiss(); //<- used to hide dialog
    }
}
