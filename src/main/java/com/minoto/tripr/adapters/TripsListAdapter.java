/*
 * Binds a list of Trip objects to list rows, where the first row uses a home-tile layout and every
 * later row uses a trip layout that also shows start and end dates. getView inflates a row or
 * reuses one through a holder kept in the view's tag, and sizes it from the screen width read in
 * the constructor. It then loads the trip photo with its sides cropped through the shared Picasso
 * instance and wires clicks that open the match-review, trip-specific or edit screens. The
 * forceNoMatches flag, set through notifyDataSetChanged(boolean), makes every row show the
 * no-match state until it is cleared.
 */
package com.minoto.tripr.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fmsirvent.ParallaxEverywhere.PEWImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.minoto.tripr.R;
import com.minoto.tripr.activities.CreateTripActivity;
import com.minoto.tripr.activities.ReviewPotentialMatchActivity;
import com.minoto.tripr.activities.TripSpecificTileActivity;
import com.minoto.tripr.controllers.Helper;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.interfaces.DataTransferInterface;
import com.minoto.tripr.models.Trip;

import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

public class TripsListAdapter extends ArrayAdapter<Trip> {

    MaterialDialog mMaterialDialog;
    /**
     * The same list handed to the ArrayAdapter constructor; getView and getCount read it directly.
     */
    private List<Trip> values;
    /**
     * Told which trip id to scroll to just before the edit screen opens.
     */
    private final DataTransferInterface dtInterface;

    private final Context context;
    private Resources res;
    //Set if no matches should be shown
    private boolean forceNoMatches;

    private final Picasso picasso;
    LayoutInflater inflater;
    private DisplayMetrics metrics;
    private int screenHeight;
    /**
     * Only the width drives row height; the height is logged but used nowhere else here.
     */
    private int screenWidth;


    public TripsListAdapter(Context context, List<Trip> values, DataTransferInterface dtInterface, Resources res) {
        super(context, R.layout.row_trips_list, values);
        this.context = context;
        this.values = values;
        this.dtInterface = dtInterface;
        forceNoMatches = false;
        this.res = res;
        picasso = TriprApplication.getPicasso();
        setScreenHeight();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Reads the display metrics once, from the constructor, so rows keep the size measured then
     * until this is called again.
     */
    public void setScreenHeight() {
        metrics = context.getResources().getDisplayMetrics();
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        Log.d("TUD-ORIENTATION", "portrait, height: " + screenHeight);
    }

    public static final int HOME_TILE = 0;
    public static final int TRIP_TILE = 1;
    /**
     * Must match the number of distinct values getItemViewType returns, so the list keeps a
     * separate recycling pool per layout.
     */
    public static final int TILE_TYPES_NUMBER = 2;

    static class HomeViewHolder {
        TextView title;
        TextView subtitle;
        ImageView matches;
        ImageView tripSpecific;
        RelativeLayout mLayout;
        String tripId;
        PEWImageView imageView;
    }

    /**
     * getView creates this subclass for both tile types, so casting any row's holder to
     * TripViewHolder succeeds.
     */
    static class TripViewHolder extends HomeViewHolder {
        TextView dates;
        ImageView gradientIV;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        // A position beyond the list skips all binding and returns convertView as passed in.
        if (position < getCount()) {

            final Trip trip = values.get(position);
            int type = getItemViewType(position);
            HomeViewHolder mHolder;
            if (convertView == null) {
                mHolder = new TripViewHolder();
                // The list only hands back a convertView of the same view type, so a reused view's
                // tag always holds a holder built from the matching layout.
                switch (type) {
                    case HOME_TILE:
                        convertView = inflater.inflate(R.layout.row_trips_hometile, parent, false);
                        mHolder.imageView = (PEWImageView) convertView.findViewById(R.id.image_view_hometile);
                        mHolder.title = (TextView) convertView.findViewById(R.id.textview_hometile_title);
                        mHolder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
                        mHolder.matches = (ImageView) convertView.findViewById(R.id.hometown_matches_imageview);
                        mHolder.tripSpecific = (ImageView) convertView.findViewById(R.id.hometile_trip_specific);
                        mHolder.mLayout = (RelativeLayout) convertView.findViewById(R.id.relatlayout_trips_hometile);
                        break;
                    case TRIP_TILE:
                        convertView = inflater.inflate(R.layout.row_trips_list, parent, false);
                        mHolder.imageView = (PEWImageView) convertView.findViewById(R.id.image_view);
                        mHolder.title = (TextView) convertView.findViewById(R.id.title);
                        TripViewHolder tripHolder = (TripViewHolder) mHolder;
                        tripHolder.dates = (TextView) convertView.findViewById(R.id.dates);
                        mHolder.matches = (ImageView) convertView.findViewById(R.id.trip_matches_imageview);
                        mHolder.tripSpecific = (ImageView) convertView.findViewById(R.id.trip_specific);
                        mHolder.mLayout = (RelativeLayout) convertView.findViewById(R.id.row_trip_entry_layout);
                        ((TripViewHolder) mHolder).gradientIV = (ImageView) convertView.findViewById(R.id.gradient_image);
                        break;
                }
                convertView.setTag(mHolder);
            } else {
                mHolder = (HomeViewHolder) convertView.getTag();
            }


            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mHolder.mLayout.getLayoutParams();

            // Row height is five eighths of the screen width, e.g. a width of 1080 gives 675
            // pixels, so every tile keeps an 8:5 shape.
            params.height = screenWidth * 5 / 8;
            Log.d("TUD-ORIENTATION", "set height: " + params.height);

            mHolder.mLayout.setLayoutParams(params);

            mHolder.title.setText(trip.getTitle());
            mHolder.tripId = trip.tripId;
            // Listeners are reset on every bind, so a recycled row never keeps the previous trip's
            // actions; with forceNoMatches set, even trips with matches get the toast.
            if (!forceNoMatches && trip.numberOfMatches != 0) {
                mHolder.matches.setImageResource(R.drawable.potential_match);
                mHolder.matches.setOnClickListener(v -> {
                    Intent reviewIntent = new Intent(parent.getContext(), ReviewPotentialMatchActivity.class);
                    // The home row sends "home" as "true" and no trip, while other rows send
                    // "false" plus the Trip itself.
                    if (position == 0) {
                        reviewIntent.putExtra("home", "true");
                    } else {
                        reviewIntent.putExtra("home", "false");
                        reviewIntent.putExtra("trip", trip);
                    }
                    reviewIntent.putExtra("placeName", trip.getTitle());
                    parent.getContext().startActivity(reviewIntent);
                });
                // Unlike the match icon, this click sends no "home" extra, and it attaches the
                // trip only for rows after the first.
                mHolder.imageView.setOnClickListener(v -> {
                    Intent reviewIntent = new Intent(parent.getContext(), ReviewPotentialMatchActivity.class);
                    if (position > 0) {
                        reviewIntent.putExtra("trip", trip);
                    }
                    reviewIntent.putExtra("placeName", trip.getTitle());

                    parent.getContext().startActivity(reviewIntent);
                });
            } else {
                mHolder.matches.setImageResource(R.drawable.no_potential_match);
                mHolder.matches.setOnClickListener(v ->
                        Toast.makeText(context, R.string.toast_no_more_people, Toast.LENGTH_SHORT).show());
                mHolder.imageView.setOnClickListener(v ->
                        Toast.makeText(context, R.string.toast_no_more_people, Toast.LENGTH_SHORT).show());
            }
            if (trip.placePhotoUrl != null) {
                picasso.load(trip.placePhotoUrl)
                        .transform(new Transformation() {
                            @Override
                            public Bitmap transform(Bitmap source) {
                                //crop the sides
                                int offset = source.getWidth() / 10;
                                // Trims a tenth from each side, e.g. a width of 1000 gives offset
                                // 100 and width 800, spanning x 100 to 900; with integer division
                                // a width of 1009 gives offset 100 and width 808.
                                Bitmap croppedBitmap = Bitmap.createBitmap(source, offset, 0, source.getWidth() - source.getWidth() / 5, source.getHeight());
                                // createBitmap can return the source itself when the crop covers
                                // the whole bitmap, so the source is recycled only when a new
                                // bitmap was made, as Picasso expects of a transformation.
                                if (croppedBitmap != source)
                                    source.recycle();
                                return croppedBitmap;
                            }

                            @Override
                            public String key() {
                                // Picasso adds this key to its cache key, so every photo cropped
                                // here is cached apart from uncropped loads of the same URL and
                                // told apart only by that URL.
                                return "CROPPED_PIC_KEY";
                            }
                        })
                        .into(mHolder.imageView);
            } else {
                // A recycled tile drops the previous trip's picture and any load still coming.
                picasso.cancelRequest(mHolder.imageView);
                mHolder.imageView.setImageDrawable(null);
            }
            // Wired for every row, home tile included, and always passes the trip.
            mHolder.tripSpecific.setOnClickListener(v -> {
                Intent tripSpecificIntent = new Intent(parent.getContext(), TripSpecificTileActivity.class);
                tripSpecificIntent.putExtra("trip", trip);
                parent.getContext().startActivity(tripSpecificIntent);
            });
            // Only trip rows have a dates view, so the home tile never reaches this cast.
            if (position != 0) {
                String dayMonthOfStartDate = Helper.getShortDayString(trip.tripStartDate)
                        + " " + Helper.getMediumMonthString(trip.tripStartDate);
                String dayMonthOfEndDate = Helper.getShortDayString(trip.tripEndDate)
                        + " " + Helper.getMediumMonthString(trip.tripEndDate);
                ((TripViewHolder) mHolder).dates.setText(dayMonthOfStartDate + " - " + dayMonthOfEndDate);
                // The dialog is kept in a field so the button lambdas can dismiss it; the edit
                // screen receives the trip under "Trip", not the "trip" key used by the other
                // screens.
                mHolder.imageView.setOnLongClickListener(v -> {
                    mMaterialDialog = new MaterialDialog(parent.getContext())
                            .setMessage(R.string.dialog_confirm_edit_trip)
                            .setPositiveButton(R.string.action_edit_or_delete, (final View v1) -> {
                                        mMaterialDialog.dismiss();
                                        dtInterface.callScrollToTrip(mHolder.tripId);
                                        Intent intent = new Intent(parent.getContext(), CreateTripActivity.class);
                                        intent.putExtra("Trip", trip);
                                        parent.getContext().startActivity(intent);
                                    }
                            )
                            .setNegativeButton(R.string.action_cancel, v2 -> mMaterialDialog.dismiss());

                    mMaterialDialog.show();
                    // Returning true consumes the long press, so the image's click listener does
                    // not also fire when the finger lifts.
                    return true;
                });
            }
        }
        return convertView;


    }


    @Override
    public int getCount() {
        int count = 0;
        // A null list counts as zero rows instead of failing.
        if (values != null) count = values.size();

        return count;
    }

    @Override
    public int getViewTypeCount() {
        return TILE_TYPES_NUMBER;
    }

    @Override
    public int getItemViewType(int position) {

        // The first position is always the home tile, whatever trip sits there.
        return position == 0 ? HOME_TILE : TRIP_TILE;

    }

    //Removes the name from the address, then any leading spaces and commas
    public String removeDoubleName(String name, String address) {
        // E.g. name "Paris" and address "Paris, France" leave ", France" and then "France";
        // replace removes every occurrence, but only leading spaces and commas are trimmed.
        if (address.contains(name)) {
            address = address.replace(name, "");
            while (!address.isEmpty() && (address.charAt(0) == ' ' || address.charAt(0) == ',')) {
                address = address.substring(1);
            }
        }
        return address;
    }

    /**
     * Uppercases the first character and lowercases the rest, e.g. "lONDON" becomes "London"; null
     * returns null, and an empty string throws from charAt(0).
     */
    private String capitaliseFirstCharLowerCaseRest(String input) {
        String formattedString;
        if (input == null) {
            formattedString = null;
        } else {
            char firstChar = input.charAt(0);
            formattedString = String.valueOf(firstChar).toUpperCase();
            if (input.length() > 1) {
                for (int i = 1; i < input.length(); i++) {
                    formattedString = formattedString + String.valueOf(input.charAt(i)).toLowerCase();
                }

            }

        }
        return formattedString;
    }

    /**
     * true shows every row as having no matches, false restores the per-trip state; the plain
     * notifyDataSetChanged() keeps whatever the flag was.
     */
    public void notifyDataSetChanged(boolean invalidated) {
        if (invalidated) forceNoMatches = true;
        else forceNoMatches = false;
        notifyDataSetChanged();
    }
}
