/*
 * Lets the user pick a date of birth and save it to the backend. A date picker dialog is set up
 * once in onCreate, with the latest selectable date exactly 18 years before today, and is shown
 * when the button is pressed. onDateSet stores the chosen date in dateOfBirth and writes it on the
 * button as year-month-day. The toolbar's done action then sends dateOfBirth to the backend behind
 * a progress dialog; on success it returns RESULT_OK to the caller and finishes.
 */
package com.minoto.tripr.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.datetimepicker.date.DatePickerDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.TriprApplication;

import java.util.Calendar;
import java.util.Date;

public class SetDateOfBirthActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, View.OnClickListener {

    private Button button;
    private ProgressDialog progressDialog;
    private Tracker mTracker;
    private DatePickerDialog datePickerDialog;
    /**
     * Set only in onDateSet; onDonePressed sends this value to the backend.
     */
    private Date dateOfBirth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_date_of_birth);

        TriprApplication application = (TriprApplication) getApplication();
        mTracker = application.getDefaultTracker();

        datePickerDialog = new DatePickerDialog();
        configureDatePickerDialog();

        button = (Button) findViewById(R.id.set_date_of_birth_button);
        button.setOnClickListener(this);

        setToolbar();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.set_date_of_birth_button:
                showDatePickerDialog();
                break;
        }
    }

    private void configureDatePickerDialog() {

        // Today's date moved back 18 years serves as both the picker's starting date and its
        // maximum, so no birth date making the user younger than 18 can be chosen: on day d of
        // month m in year Y, the picker opens on and is capped at day d of month m in year Y-18.
        final Calendar latestBirthDate = Calendar.getInstance();
        latestBirthDate.set(Calendar.YEAR, latestBirthDate.get(Calendar.YEAR) - 18);

        datePickerDialog.initialize(
                this,
                latestBirthDate.get(Calendar.YEAR),
                latestBirthDate.get(Calendar.MONTH),
                latestBirthDate.get(Calendar.DAY_OF_MONTH)
        );
        datePickerDialog.setMaxDate(latestBirthDate);

    }

    private void showDatePickerDialog() {
        datePickerDialog.show(getFragmentManager(), "datePicker");
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // The values are read back from the dialog's selected day rather than from the callback's
        // parameters.
        int day_byDatePicker = datePickerDialog.getSelectedDay().getDay();
        int month_byDatePicker = datePickerDialog.getSelectedDay().getMonth();
        int year_byDatePicker = datePickerDialog.getSelectedDay().getYear();

        // Starting from the current instant keeps its time of day; only the day, month and year
        // are replaced.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DATE, day_byDatePicker);
        calendar.set(Calendar.MONTH, month_byDatePicker);
        calendar.set(Calendar.YEAR, year_byDatePicker);
        dateOfBirth = calendar.getTime();

        // Day and month are zero-padded to two digits, so day 5 with month index 2 in year Y shows
        // as Y-03-05.
        String dayStr = String.format("%02d", Integer.parseInt(String.valueOf(day_byDatePicker)));
        // the picker's month is zero-based, the displayed one is not
        String monthStr = String.format("%02d", Integer.parseInt(String.valueOf(month_byDatePicker + 1)));
        String yearStr = String.valueOf(year_byDatePicker);
        String dateOfBirthStr = yearStr + "-" + monthStr + "-" + dayStr;

        button.setText(dateOfBirthStr);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTracker.setScreenName("SetDateOfBirthActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    // out with the old toolbar, in with the new
    private void setToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        TextView toolbarTitleTV = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        toolbarTitleTV.setText("Set Your Age");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_set_date_of_birth, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_done:
                onDonePressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void onDonePressed() {

        // The dialog stays up until the backend callback, which dismisses it on both outcomes.
        progressDialog = ProgressDialog.show(this, "Profile", "Setting Date Of Birth...", true);

        TriprApplication.getBackend().setDateOfBirth(dateOfBirth, (success, e) -> {
            if (!success) {
                Log.e("setDateOfBirth", "setDateOfBirth error: " + e);
                progressDialog.dismiss();
                // On failure the screen stays open, so the user can press done again.
                Toast.makeText(getApplicationContext(), "Error setting date of birth, please try again.", Toast.LENGTH_LONG).show();
            } else {
                Log.d("setDateOfBirth", "successfully set date of birth");
                progressDialog.dismiss();
                Intent intent = new Intent();
                // Success is reported to the caller as RESULT_OK with an empty intent.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
