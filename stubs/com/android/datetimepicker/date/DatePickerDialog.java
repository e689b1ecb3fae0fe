// Stand-in for com.android.datetimepicker.date.DatePickerDialog (the AOSP date picker library is not served).
package com.android.datetimepicker.date;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * A DialogFragment that lets the framework's date picker dialog do the picking. It keeps the
 * selected day (set by initialize, then by each confirmed pick), limits the picker to the year
 * range and the min/max dates, and tells the listener when the user confirms a date.
 */
public class DatePickerDialog extends DialogFragment {

    /**
     * Receives the confirmed date; the month is zero-based.
     */
    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener mCallback;
    private MonthAdapter.CalendarDay mSelectedDay;
    private int mMinYear = 1900;
    private int mMaxYear = 2100;
    private Calendar mMinDate;
    private Calendar mMaxDate;

    public DatePickerDialog() {
    }

    /**
     * Sets the listener and the selected day; month is zero-based.
     */
    public void initialize(OnDateSetListener callback, int year, int monthOfYear, int dayOfMonth) {
        mCallback = callback;
        mSelectedDay = new MonthAdapter.CalendarDay(year, monthOfYear, dayOfMonth);
    }

    /**
     * Limits the picker to the years from startYear to endYear, both included.
     */
    public void setYearRange(int startYear, int endYear) {
        mMinYear = startYear;
        mMaxYear = endYear;
    }

    /**
     * The earliest pickable day; the calendar is copied, so later changes to it don't count.
     */
    public void setMinDate(Calendar calendar) {
        mMinDate = (Calendar) calendar.clone();
    }

    /**
     * The latest pickable day; the calendar is copied, so later changes to it don't count.
     */
    public void setMaxDate(Calendar calendar) {
        mMaxDate = (Calendar) calendar.clone();
    }

    /**
     * The day given to initialize, or the one the user last confirmed.
     */
    public MonthAdapter.CalendarDay getSelectedDay() {
        return mSelectedDay;
    }

    /**
     * The framework dialog opened on the selected day (today if none), limited by the later of
     * the range start and min date and the earlier of the range end and max date.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mSelectedDay == null) {
            Calendar today = Calendar.getInstance();
            mSelectedDay = new MonthAdapter.CalendarDay(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        }
        android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(),
                new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        mSelectedDay = new MonthAdapter.CalendarDay(year, month, dayOfMonth);
                        if (mCallback != null) {
                            mCallback.onDateSet(DatePickerDialog.this, year, month, dayOfMonth);
                        }
                    }
                },
                mSelectedDay.getYear(), mSelectedDay.getMonth(), mSelectedDay.getDay());

        Calendar rangeStart = Calendar.getInstance();
        rangeStart.clear();
        rangeStart.set(mMinYear, Calendar.JANUARY, 1);
        long min = rangeStart.getTimeInMillis();
        if (mMinDate != null) {
            min = Math.max(min, mMinDate.getTimeInMillis());
        }
        Calendar rangeEnd = Calendar.getInstance();
        rangeEnd.clear();
        rangeEnd.set(mMaxYear, Calendar.DECEMBER, 31, 23, 59, 59);
        long max = rangeEnd.getTimeInMillis();
        if (mMaxDate != null) {
            max = Math.min(max, mMaxDate.getTimeInMillis());
        }
        // The framework picker checks min against max, so the range is applied only when sound.
        if (min <= max) {
            DatePicker picker = dialog.getDatePicker();
            picker.setMinDate(min);
            picker.setMaxDate(max);
        }
        return dialog;
    }
}
