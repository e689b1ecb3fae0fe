/*
 * Shows a vertical list of trending items fetched from the backend, and each tile opens
 * CreateTripActivity with its item and the fragment's type. onCreate reads the screen size and the
 * "type" argument, then builds the adapter around the fragment's own contents list. onCreateView
 * attaches the adapter and starts a download. The backend callback refills that same list in place
 * and notifies the adapter. filterResults repeats the download with a date range.
 */
package com.minoto.tripr.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fmsirvent.ParallaxEverywhere.PEWImageView;
import com.squareup.picasso.Transformation;
import com.minoto.tripr.R;
import com.minoto.tripr.activities.CreateTripActivity;
import com.minoto.tripr.controllers.Helper;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.models.TrendingItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TrendingTripsFragment extends Fragment implements View.OnClickListener {

    private RecyclerView recyclerView;
    private RecyclerViewAdapter adapter;
    private ArrayList<TrendingItem> contents;
    /**
     * Read by the adapter at construction to size each tile, so it must be set before the adapter
     * is built.
     */
    private int screenWidth;
    private int screenHeight;
    private String type;

    /**
     * Reports a download outcome: true with a null message, or false with a message that includes
     * the backend error.
     */
    public interface DownloadCallback {
        void done(boolean success, String errorMessage);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the adapter is created, because the adapter copies screenWidth once and
        // keeps it.
        setScreenHeight();
        // The argument may be absent; download then substitutes "place" when it builds the
        // request.
        type = getArguments().getString("type");
        // The adapter keeps this exact list instance, so later updates clear and refill it rather
        // than assign a new list.
        contents = new ArrayList<>();
        adapter = new RecyclerViewAdapter(getActivity(), type, contents, screenWidth);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootview = inflater.inflate(R.layout.trending_trips_fragment, container, false);

        recyclerView = (RecyclerView) rootview.findViewById(R.id.trending_list);

        setupRecyclerView();

        // Runs each time the view is created, so a recreated view requests the data again.
        download();

        return rootview;
    }

    @Override
    public void onClick(View v) {

    }

    public static class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {


        private static final int EMPTY_VIEW = 10;
        private final TypedValue mTypedValue = new TypedValue();
        /**
         * Resource id of the theme's selectableItemBackground, resolved once in the constructor
         * and set as the background of every row for touch feedback.
         */
        private int mBackground;
        private List<TrendingItem> mValues;
        public static class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            PEWImageView imageView;
            TextView title;
            TextView subtitle;
            TextView pos;
            ImageView divider;
            RelativeLayout tileLayout;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                imageView = (PEWImageView) view.findViewById(R.id.imageview_trending);
                title = (TextView) view.findViewById(R.id.textview_trending_title);
                subtitle = (TextView) view.findViewById(R.id.textview_trending_subtitle);
                pos = (TextView) view.findViewById(R.id.textview_trending_pos);
                divider = (ImageView) view.findViewById(R.id.divider);
                tileLayout = (RelativeLayout) view.findViewById(R.id.relatlayout_trending_tile);
            }
        }
        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }
        private final int mScreenWidth;
        private Context mContext;
        private final String mType;


        public RecyclerViewAdapter(Context context, String type, List<TrendingItem> values, int screenWidth) {
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;
            this.mValues = values;
            this.mScreenWidth = screenWidth;
            this.mContext = context;
            this.mType = type;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.trending_item, parent, false);
            view.setBackgroundResource(mBackground);
            return new ViewHolder(view);

        }


        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Binds only positions that exist in the list; any other position leaves the holder as
            // it was.
            if (mValues.size() > position) {
                final TrendingItem mValue = mValues.get(position);

                holder.title.setText(mValue.title);
                holder.subtitle.setText(mValue.subtitle);
                holder.pos.setText(mValue.position);
                String photoUrl = mValue.photoUrl;
                TriprApplication.getPicasso().load(photoUrl).transform(new Transformation() {
                    @Override
                    public Bitmap transform(Bitmap source) {
                        // Keeps the middle 80% of the width at full height; for a 1000 px wide
                        // source the crop starts at x=100 and is 800 px wide.
                        Bitmap scaledBitmap = Bitmap.createBitmap(source, source.getWidth()/10, 0, source.getWidth() - source.getWidth()/5, source.getHeight());
                        // createBitmap can return the source itself, for example when a source
                        // narrower than 5 px gives a full-width crop, so recycling is done only
                        // when a new bitmap came back.
                        if(scaledBitmap != source) source.recycle();
                        return scaledBitmap;
                    }

                    @Override
                    public String key() {
                        // Identifies this transformation inside Picasso's cache key; the crop
                        // never varies, so the key is the same for every image.
                        return "CROPPED_PIC_KEY";
                    }
                }).into(holder.imageView);
                // The listener captures this binding's item, and a rebind replaces it; putExtra
                // takes the item, so TrendingItem is Serializable or Parcelable.
                holder.mView.setOnClickListener((View view) -> {
                    Intent intent = new Intent(mContext, CreateTripActivity.class);
                    intent.putExtra("type", mType);
                    intent.putExtra("trendingTrip", mValue);
                    mContext.startActivity(intent);
                });
                // Both branches are needed because holders are recycled; a reused first-row view
                // would otherwise keep its divider hidden.
                if(position == 0) {
                    holder.divider.setVisibility(View.GONE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }
                RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) holder.tileLayout.getLayoutParams());
                // The multiply comes before the integer divide; with a 1080 px wide screen the
                // tile is 5*1080/8 = 675 px tall.
                layoutParams.height = 5*mScreenWidth / 8;
                Log.d("TUD-ORIENTATION", "set height: " + layoutParams.height);

                holder.tileLayout.setLayoutParams(layoutParams);
            }
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }


    /**
     * Sets the width as well as the height, and needs an attached activity to read the display
     * metrics.
     */
    public void setScreenHeight() {


        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        Log.d("TUD-ORIENTATION", "portrait, height: " + screenHeight);
    }

    private void download() {
        download(null, null, null);
    }

    /**
     * Fetches trending items of the current type, optionally limited to a date range.
     */
    private void download(Date startDate, Date endDate, DownloadCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        // Writes the default back into the field, so later downloads also send "place".
        if (type == null) type = "place";
        params.put("type", type);

        // A range is sent only when both dates are given; a single date is ignored.
        if (startDate != null && endDate != null) {
            params.put("rangeStartDate", Helper.stringFromDate(startDate));
            params.put("rangeEndDate", Helper.stringFromDate(endDate));
        }

        TriprApplication.getBackend().getTrending(params, (success, data, error) -> {

            if (!success) {
                Log.e("download", "getTrending error: " + error);
                if (callback != null) callback.done(false, "getTrending error: " + error);
            } else {
                // Replaces the contents only on success; a failed request leaves the old list on
                // screen.
                contents.clear();
                contents.addAll(data);
                adapter.notifyDataSetChanged();
                if (callback != null) callback.done(true, null);
            }
        });
    }

    /**
     * Passing null for either date fetches the unfiltered list.
     */
    public void filterResults(Date from, Date to) {
        download(from, to, null);
    }
}
