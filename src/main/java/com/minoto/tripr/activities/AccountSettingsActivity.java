/*
 * Shows the signed-in user's account settings: five notification switches loaded from CurrentUser,
 * plus buttons for the privacy policy, Facebook sync, logout and account deletion. The Done menu
 * item gathers the switch states into a map of "1"/"0" strings and sends it through Backend,
 * closing the screen on success. Logout and deletion each ask for confirmation in a MaterialDialog
 * first; a successful deletion also clears Layer conversations and then logs out. The
 * doneButtonEnabled flag blocks a second save while one is pending. If no user is signed in,
 * populate finishes the screen before any switch or button is bound.
 */
package com.minoto.tripr.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.Backend;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.interfaces.AppCompatActivityWithProgressDialog;
import com.minoto.tripr.models.CurrentUser;
import com.minoto.tripr.utilities.SyncFacebook;

import java.util.HashMap;

import me.drakeet.materialdialog.MaterialDialog;

public class AccountSettingsActivity extends AppCompatActivityWithProgressDialog implements
        View.OnClickListener {
    public static final String TAG = AccountSettingsActivity.class.getSimpleName();
    /**
     * Both dialogs are built anew on each button tap. Their click handlers read these fields to
     * dismiss them.
     */
    MaterialDialog mLogoutDialog, mMaterialDialog;
    /**
     * Assigned only in populate when a user exists. updateAccountSettings reads all five, so they
     * must be bound before Done is handled.
     */
    Switch  peopleToReviewSwitch,
            newMessagesSwitch,
            tripReminderSwitch,
            tickSwitch,
            friendSwitch;
    private Tracker mTracker;
    private Button syncFacebookButton;
    /**
     * Cleared when a save starts and set back in both branches of the save callback, so Done is
     * ignored while a request is pending.
     */
    private boolean doneButtonEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);

        TriprApplication application = ((TriprApplication)getApplication());
        // Kept for onResume, which runs after onCreate and reports the screen view through it.
        mTracker = application.getDefaultTracker();

        setToolbar();
        populate();
    }

    private void setToolbar() {
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationIcon(R.drawable.ic_back);
        // The toolbar's back arrow behaves exactly like the system back button.
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView toolbarTitle = (TextView) myToolbar.findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(R.string.drawer_account_settings);
    }

    private void populate() {
        // The backend holds the signed-in user. Null means no session, which the else branch
        // handles by closing the screen.
        CurrentUser currentUser =  TriprApplication.getBackend().getCurrentUser();
        if (currentUser != null) {
            peopleToReviewSwitch = (Switch) findViewById(R.id.switch_people_to_review);
            newMessagesSwitch = (Switch) findViewById(R.id.switch_new_message);
            tripReminderSwitch = (Switch) findViewById(R.id.switch_trip_reminder);
            tickSwitch = (Switch) findViewById(R.id.switch_tick);
            friendSwitch = (Switch) findViewById(R.id.switch_friend);

            // Each stored setting is a string flag, and only exactly "1" checks the switch; "0" or
            // any other value leaves it off. The five fields must be non-null, since equals is
            // called on them.
            peopleToReviewSwitch.setChecked(currentUser.peopleToReviewNotification.equals("1"));
            newMessagesSwitch.setChecked(currentUser.newMessageNotification.equals("1"));
            tripReminderSwitch.setChecked(currentUser.tripReminderNotification.equals("1"));
            tickSwitch.setChecked(currentUser.tickNotification.equals("1"));
            friendSwitch.setChecked(currentUser.friendNotification.equals("1"));

            TextView policyButton = (TextView) findViewById(R.id.button_privacy_policy);
            syncFacebookButton = (Button) findViewById(R.id.button_sync_facebook);
            Button logOutButton = (Button) findViewById(R.id.button_logout);
            Button deleteButton = (Button) findViewById(R.id.button_delete_account);

            policyButton.setOnClickListener(this);
            syncFacebookButton.setOnClickListener(this);
            logOutButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);

            TextView versionTV = (TextView) findViewById(R.id.version_TextView);
            PackageManager packageManager = getPackageManager();
            String app_ver;
            try {
                // Builds the label from the text_version string, one space, and the installed
                // versionName. For example, a versionName of 2.1 appears right after the label.
                app_ver = getResources().getString(R.string.text_version) + " " + packageManager.getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // The lookup uses the app's own package name, so a failure is treated as
                // impossible and turned into an AssertionError rather than handled.
                throw new AssertionError();
            }

            versionTV.setText(app_ver);

        }
        else {
            Log.e("populate", "current user is null");
            // With no user there is nothing to show, so the activity closes.
            finish();
        }
    }

    private void updateAccountSettings(){
        // Set before anything else so that a second Done tap during the request is rejected by
        // onOptionsItemSelected.
        doneButtonEnabled = false;
        HashMap<String, String> newAccountSettings = new HashMap<String, String>();

        // Keys match the CurrentUser field names, and values use the same "1"/"0" encoding
        // populate reads. For example, a checked new-message switch sends
        // newMessageNotification=1.
        newAccountSettings.put("newMessageNotification", newMessagesSwitch.isChecked()?"1":"0");
        newAccountSettings.put("peopleToReviewNotification", peopleToReviewSwitch.isChecked()?"1":"0");
        newAccountSettings.put("tripReminderNotification", tripReminderSwitch.isChecked()?"1":"0");
        newAccountSettings.put("tickNotification", tickSwitch.isChecked()?"1":"0");
        newAccountSettings.put("friendNotification", friendSwitch.isChecked()?"1":"0");

        String accountSettings = getResources().getString(R.string.drawer_account_settings);
        String accountSettingsProgress = getResources().getString(R.string.toast_saving_settings);
        // The progress dialog stays up until the callback hides it on either outcome.
        showProgressDialog(accountSettings,accountSettingsProgress);

        TriprApplication.getBackend().updateAccountSettings(newAccountSettings, new Backend.UpdateAccountSettingsCallback() {
            @Override
            public void done(boolean success, String error) {
                // On failure the screen stays open with the switch edits intact and Done
                // re-enabled, so the user can retry.
                if (!success) {
                    Log.e("updateAccountSettings", "error: " + error);
                    hideProgressDialog();
                    Snackbar.make(findViewById(R.id.scrollView),
                            R.string.toast_check_connection, Snackbar.LENGTH_LONG).show();
                    doneButtonEnabled = true;
                } else {
                    Log.d("updateAccountSettings", "successfully updated account settings");
                    hideProgressDialog();
                    Toast.makeText(getApplicationContext(),
                            R.string.toast_settings_saved, Toast.LENGTH_SHORT).show();
                    doneButtonEnabled = true;
                    // The screen closes only on success, after Done is re-enabled and the
                    // confirmation toast is shown.
                    finish();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The toolbar arrow has its own listener; this method handles only the four views wired in
        // populate.
        switch(v.getId()) {
            case R.id.button_privacy_policy:
            {
                Intent intent = new Intent(this, WebViewActivity.class);
                // The page title and the fixed policy address travel as the "title" and "url"
                // extras.
                intent.putExtra("title", getResources().getString(R.string.webview_title_privacy_policy));
                intent.putExtra("url", "http://app.example/privacy/");
                startActivity(intent);
                break;
            }
            case R.id.button_sync_facebook:
                SyncFacebook.requestPermissions(this, syncFacebookButton);
                break;
            case R.id.button_logout:
            {
                // A fresh dialog on each tap replaces the earlier instance held in the field.
                mLogoutDialog = new MaterialDialog(this);
                mLogoutDialog.setTitle(R.string.action_logout)
                        .setMessage(R.string.dialog_confirm_logout)
                        .setPositiveButton(R.string.action_logout, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mLogoutDialog.dismiss();
                                // The dialog is dismissed before logout starts.
                                logout();
                            }
                        })
                        .setNegativeButton(R.string.action_cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mLogoutDialog.dismiss();
                            }
                        });
                mLogoutDialog.show();
                break;
            }
            case R.id.button_delete_account:
                mMaterialDialog = new MaterialDialog(this);
                mMaterialDialog.setTitle(R.string.dialog_delete_account)
                        .setMessage(R.string.dialog_confirm_delete_account)
                        .setPositiveButton(R.string.action_delete, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();
                                // Deletion starts only from this confirm button; cancelling just
                                // dismisses the dialog.
                                deleteAccount();
                            }
                        })
                        .setNegativeButton(R.string.action_cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();
                            }
                        });
                mMaterialDialog.show();
                break;
        }
    }

    private void deleteAccount() {
        String deleteAccount = getResources().getString(R.string.dialog_delete_account);
        String deleteProgress = getResources().getString(R.string.dialog_progress_delete);
        showProgressDialog(deleteAccount,deleteProgress);

        // The account is removed on the backend first; local data is touched only inside the
        // success branch.
        TriprApplication.getBackend().deleteAccount(new Backend.DeleteAccountCallback() {
            @Override
            public void done(boolean success, String error) {
                if (!success) {
                    // On failure nothing local is cleared and the user stays signed in.
                    hideProgressDialog();
                    Log.e("deleteAccount", "deleteAccount error: " + error);
                    Snackbar.make(findViewById(R.id.scrollView),
                            R.string.toast_delete_account_error, Snackbar.LENGTH_LONG).show();
                } else {
                    Log.d("deleteAccount", "deleted account successfully");

                    hideProgressDialog();

                    // Layer conversations are wiped only after the backend confirms deletion, and
                    // logout follows to end the session.
                    TriprApplication.getLayerController().deleteAllConversations();
                    Log.d("deleteAccount", "deleted all layer conversations");

                    Toast.makeText(getApplicationContext(),
                            R.string.toast_delete_account_success, Toast.LENGTH_SHORT).show();
                    logout();
                }
            }
        });
    }

    private void logout() {
        // Logout is left entirely to Backend, which receives this activity.
        TriprApplication.getBackend().logout(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set screen name.
        mTracker.setScreenName("AccountSettingsScreen");
        // Runs on every resume, so returning to this screen from another counts as a new screen
        // view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_account_settings, menu);
        // Returning true makes the inflated menu, including the Done item, visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_done:
                // While a save is pending, the tap is consumed as unhandled and never reaches
                // updateAccountSettings or super.
                if (!doneButtonEnabled) {
                    return false;
                }
                updateAccountSettings();
                return true;
            default:
                // Other items, such as anything the parent activity adds, fall through to the
                // default handling.
                return super.onOptionsItemSelected(item);
        }
    }

}
