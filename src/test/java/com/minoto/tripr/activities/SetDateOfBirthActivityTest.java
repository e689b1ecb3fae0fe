/*
 * Tests that the date-of-birth screen limits the picker to dates at least 18 years back and writes
 * the picked date on its button. It also checks that the done action saves the date and finishes
 * with RESULT_OK, leaving the user with a date of birth and an age derived from it.
 */
package com.minoto.tripr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.minoto.tripr.AppTestCase;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.models.CurrentUser;

import java.time.LocalDate;
import java.time.Period;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The picked date of birth is saved and the screen returns RESULT_OK. */
public class SetDateOfBirthActivityTest extends AppTestCase {

    @Test
    public void pickedDateIsSavedAndReturnsOk() {
        signIn("fb-eva");
        SetDateOfBirthActivity activity = Robolectric.buildActivity(SetDateOfBirthActivity.class).setup().get();
        Button button = (Button) activity.findViewById(R.id.set_date_of_birth_button);

        button.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // the latest pickable day is 18 years back
        LocalDate maxDate = LocalDate.ofEpochDay(picker.getDatePicker().getMaxDate() / 86400000L);
        // A delta of 1 allows a day of slack, since the millisecond limit may fall on either side
        // of midnight UTC.
        assertEquals(LocalDate.now().minusYears(18).toEpochDay(), maxDate.toEpochDay(), 1);

        // Months are zero-based here, so 0 is January and the button then reads 1990-01-05.
        picker.updateDate(1990, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> button.getText().toString().equals("1990-01-05"));

        shadowOf(activity).clickMenuItem(R.id.action_done);
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        CurrentUser user = TriprApplication.getBackend().getCurrentUser();
        assertFalse(user.missingDateOfBirth);
        // The expected age is the whole years from 1990-01-05 to today, as a string.
        assertEquals(String.valueOf(Period.between(LocalDate.of(1990, 1, 5), LocalDate.now()).getYears()), user.age);
    }
}
