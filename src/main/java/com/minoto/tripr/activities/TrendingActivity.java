/*
 * Shows trending trips in two tabs, places and events, each a TrendingTripsFragment that learns
 * its kind from a "type" argument, and lets the user narrow both tabs to an arrival–departure date
 * range. Two DatePickerDialogs hold the chosen dates and both start at today. Whenever a date is
 * set, the date text views are redrawn, and a departure on or before arrival is moved to a week
 * after arrival. Applying the filter passes both dialogs' dates to both fragments and hides the
 * filter panel, which the toolbar's filter menu item shows and hides.
 */
package com.minoto.tripr.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.date.MonthAdapter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.Helper;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.fragments.TrendingTripsFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TrendingActivity extends AppCompatActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
	public static final String TAG = TrendingActivity.class.getSimpleName();
	/**
	 * Taken from the application in onCreate and used in onResume to report a screen view each
	 * time the screen comes back.
	 */
	private Tracker mTracker;

	private Button arrive_button;
	private Button depart_button;
	/**
	 * Captured once in onCreate and never moved, so it stays the creation moment: the initial date
	 * of both pickers, arrival's minimum date and the lower bound of both year ranges.
	 */
	private Calendar calendar;
	private DatePickerDialog arriveDP;
	private DatePickerDialog departDP;
	private TextView to_month_text_view;
	private TextView to_day_text_view;
	private TextView from_month_text_view;
	private TextView from_day_text_view;
	private TextView from_year_text_view;
	private TextView to_year_text_view;
	/**
	 * Replaced by the pager adapter's instantiateItem, so these always point at the fragments the
	 * pager shows.
	 */
	private TrendingTripsFragment trendingPlacesFragment;
	private TrendingTripsFragment trendingEventsFragment;
	private Button applyFilterButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trending);

		TriprApplication application = (TriprApplication) getApplication();
		mTracker = application.getDefaultTracker();


		arrive_button = (Button) findViewById(R.id.arrive_button);
		depart_button = (Button) findViewById(R.id.depart_button);
		to_month_text_view = (TextView) findViewById(R.id.to_month_text_view);
		to_day_text_view = (TextView) findViewById(R.id.to_day_text_view);
		from_month_text_view = (TextView) findViewById(R.id.from_month_text_view);
		from_day_text_view = (TextView) findViewById(R.id.from_day_text_view);
		from_year_text_view = (TextView) findViewById(R.id.from_year_text_view);
		to_year_text_view = (TextView) findViewById(R.id.to_year_text_view);

		applyFilterButton = (Button) findViewById(R.id.apply_filter_button);

		applyFilterButton.setOnClickListener(this);
		arrive_button.setOnClickListener(this);
		depart_button.setOnClickListener(this);

		calendar = Calendar.getInstance();

		// Both dialogs must exist before setToolbar and updateDate run, because updateDate
		// initializes them and updateDateTextViews reads their selected days.
		arriveDP = new DatePickerDialog();
		departDP = new DatePickerDialog();

		setToolbar();
		updateDate();


	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.arrive_button:
				// Arrival can be picked from today through the end of next year.
				arriveDP.setYearRange(calendar.get(Calendar.YEAR), calendar.get(Calendar.YEAR) + 1);
				arriveDP.setMinDate(calendar);
				arriveDP.show(getFragmentManager(), "datePicker");
				break;

			case R.id.depart_button:
				departDP.setYearRange(calendar.get(Calendar.YEAR), calendar.get(Calendar.YEAR) + 1);

				// The departure minimum is the selected arrival day, so a departure before arrival
				// cannot be picked. minDepartDate keeps the current time of day; only year, month and day
				// are replaced.
				Calendar minDepartDate = Calendar.getInstance();
				MonthAdapter.CalendarDay arriveDay = arriveDP.getSelectedDay();
				minDepartDate.set(arriveDay.getYear(), arriveDay.getMonth(), arriveDay.getDay());
				departDP.setMinDate(minDepartDate);

				departDP.show(getFragmentManager(), "datePicker");
				break;

			// The filter is applied before the panel is hidden, using whatever dates the dialogs
			// hold at that moment.
			case R.id.apply_filter_button:
				this.updateTripsUsingFilter();
				// hide filter view
				findViewById(R.id.filter_wrapper).setVisibility(View.GONE);
				break;
		}

	}

	private void setToolbar() {

		Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Show back icon
		toolbar.setNavigationIcon(R.drawable.ic_back_white);
		// The back arrow behaves exactly like the system back button.
		toolbar.setNavigationOnClickListener(v -> onBackPressed());
		TextView tv = (TextView) toolbar.findViewById(R.id.toolbarTitle);
		tv.setText("Trending");

		//Setting tabs and pager
		this.setTabsAndPager();
	}

	@Override
	protected void onResume() {
		super.onResume();

		mTracker.setScreenName("TrendingScreen");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	private void setTabsAndPager() {

		ViewPager viewPager = (ViewPager) this.findViewById(R.id.viewpager);
		if (viewPager != null) {
			Adapter adapter = new Adapter(getSupportFragmentManager()) {
				@Override
				public Object instantiateItem(ViewGroup container, int position) {
					// After a restart the pager shows the fragments restored with the activity,
					// not the new ones, so the filter's fields take the ones shown.
					TrendingTripsFragment shown = (TrendingTripsFragment) super.instantiateItem(container, position);
					// Position 0 is Places because it is added to the adapter first.
					if (position == 0) trendingPlacesFragment = shown; else trendingEventsFragment = shown;
					return shown;
				}
			};

			this.trendingPlacesFragment = new TrendingTripsFragment();
			Bundle argsPlaces = new Bundle();
			argsPlaces.putString("type", "place");
			this.trendingPlacesFragment.setArguments(argsPlaces);
			adapter.addFragment(this.trendingPlacesFragment, "Places");


			this.trendingEventsFragment = new TrendingTripsFragment();
			Bundle argsEvents = new Bundle();
			argsEvents.putString("type", "event");
			this.trendingEventsFragment.setArguments(argsEvents);

			adapter.addFragment(this.trendingEventsFragment, "Events");
			viewPager.setAdapter(adapter);
			viewPager.setCurrentItem(0);
		}

		TabLayout tabLayout = (TabLayout) this.findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);
	}

	/**
	 * Both dialogs start on the same day. Because isAfter counts an equal day as after, the first
	 * updateDateTextViews call moves departure a week ahead; for example, arrival 10 March gives
	 * departure 17 March.
	 */
	private void updateDate() {
		arriveDP.initialize(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		departDP.initialize(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		updateDateTextViews();
	}

	/**
	 * Returns true when fromDate is the same day as toDate or later, comparing year, then month,
	 * then day. Same year, month 3 against month 4 gives false. Identical dates give true through
	 * the final >= on the day.
	 */
	public boolean isAfter(MonthAdapter.CalendarDay fromDate, MonthAdapter.CalendarDay toDate) {

		return (fromDate.getYear() > toDate.getYear()) ||
				(fromDate.getYear() >= toDate.getYear() && (fromDate.getMonth() > toDate.getMonth() ||
						(fromDate.getMonth() >= toDate.getMonth() && (fromDate.getDay() >= toDate.getDay()))));

	}


	private void updateDateTextViews() {
		MonthAdapter.CalendarDay arriveDate = arriveDP.getSelectedDay();
		MonthAdapter.CalendarDay departDate = departDP.getSelectedDay();
		from_day_text_view.setText(String.valueOf(arriveDate.getDay()));
		// The dialog's month is zero-based, since it was initialized from Calendar.MONTH, so 1 is
		// added before formatting.
		from_month_text_view.setText(Helper.getMediumMonth(arriveDate.getMonth() + 1));
		from_year_text_view.setText(String.valueOf(arriveDate.getYear()));

		if (isAfter(arriveDate, departDate)) {


			// Rebuilds arrival as a zero-padded dd-MM-yyyy string (day 5, month 3 becomes
			// "05-03-…"), parses it and adds seven days. Adding to DAY_OF_YEAR carries over month
			// and year ends: 28 December becomes 4 January of the next year.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
			Calendar cal = Calendar.getInstance();

			try {
				String dateString;

				int day = arriveDate.getDay();
				int month = arriveDate.getMonth() + 1;
				int year = arriveDate.getYear();
				String sDay = day <= 9 ? "0" + String.valueOf(day) : String.valueOf(day);
				String sMonth = month <= 9 ? "0" + String.valueOf(month) : String.valueOf(month);
				String sYear = String.valueOf(year);
				dateString = sDay + "-" + sMonth + "-" + sYear;
				cal.setTime(dateFormat.parse(dateString));
				cal.add(Calendar.DAY_OF_YEAR, 7);
				// Re-initializing changes departDP's selected day, so the filter and later redraws
				// use the pushed date and not only the text views.
				departDP.initialize(this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DAY_OF_MONTH));
				to_day_text_view.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
				to_month_text_view.setText(Helper.getMediumMonth(cal.get(Calendar.MONTH) + 1));
				to_year_text_view.setText(String.valueOf(cal.get(Calendar.YEAR)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Departure is already after arrival, so it is shown as it is.
			to_day_text_view.setText(String.valueOf(departDate.getDay()));
			to_month_text_view.setText(Helper.getMediumMonth(departDate.getMonth() + 1));
			to_year_text_view.setText(String.valueOf(departDate.getYear()));
		}
	}

	private void updateTripsUsingFilter() {

		// Both tabs receive the same range, read from each dialog's current selection.
		this.trendingPlacesFragment.filterResults(Helper.getDateFromDatePickerDialog(arriveDP), Helper.getDateFromDatePickerDialog(departDP));
		this.trendingEventsFragment.filterResults(Helper.getDateFromDatePickerDialog(arriveDP), Helper.getDateFromDatePickerDialog(departDP));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_trending, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_filterEdit:
				// The menu item toggles the filter panel between shown and gone.
				if (findViewById(R.id.filter_wrapper).getVisibility() == View.GONE) {
					findViewById(R.id.filter_wrapper).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.filter_wrapper).setVisibility(View.GONE);
				}
				break;
		}
		// Reports every item as handled, including ones this switch does not match.
		return true;
	}

	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear,
	                      int dayOfMonth) {
		// Serves both dialogs. It ignores the passed date and reads both selections again, so the
		// arrival–departure check runs whichever dialog changed.
		updateDateTextViews();
	}

	/**
	 * Keeps fragments and titles in parallel lists whose index is the tab position; getCount uses
	 * the fragment list.
	 */
	static class Adapter extends FragmentPagerAdapter {
		private final List<Fragment> mFragments = new ArrayList<>();
		private final List<String> mFragmentTitles = new ArrayList<>();

		public Adapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Call order sets tab order. The fragment and title must be added together to keep both
		 * lists aligned.
		 */
		public void addFragment(Fragment fragment, String title) {
			mFragments.add(fragment);
			mFragmentTitles.add(title);
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mFragmentTitles.get(position);
		}
	}


}
