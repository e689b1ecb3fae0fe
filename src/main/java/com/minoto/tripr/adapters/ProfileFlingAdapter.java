/*
 * Builds profile cards for a list of matches. Each card shows the match's picture, a verified
 * badge when the match is verified, and a more-photos icon when it has more than one photo URL.
 * The result of each picture load is reported to the ProfileFlingCallback: onSuccess when the
 * picture has loaded, or onError with a message when it fails. The picture stays hidden until its
 * load succeeds.
 */
package com.minoto.tripr.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.interfaces.ProfileFlingCallback;
import com.minoto.tripr.models.Match;

import java.util.List;

public class ProfileFlingAdapter extends ArrayAdapter<Match> {
    private final List<Match> values;
    private final Context context;
    private final Picasso picasso;
    private final ProfileFlingCallback callback;
    LayoutInflater inflater;
    public ProfileFlingAdapter(Context context, List<Match> values, ProfileFlingCallback callback) {
        super(context, R.layout.profile_item, values);
        this.values = values;
        this.context = context;
        this.callback = callback;
        picasso = TriprApplication.getPicasso();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Log.d("flingAd", "initialiasedAd " + values.size());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d("flingAd", "calling");
        // With no matches, nothing is bound and the view passed in is returned unchanged.
        if (values != null && !values.isEmpty()) {
            ProfileViewHolder holder;
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.profile_item, parent, false);
                holder = new ProfileViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.profileIV);
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                convertView.setTag(holder);
            } else {
                holder = (ProfileViewHolder) convertView.getTag();
            }


            Match match = values.get(position);

            // verified badge
            if(match.verified){
                ImageView badge = (ImageView) convertView.findViewById(R.id.verifiedBadgeIV);
                badge.setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.verifiedBadgeIV).setVisibility(View.GONE);
            }

            // Hiding the picture first stops a recycled card from briefly showing the previous
            // match's photo while the new one loads.
            holder.imageView.setVisibility(View.INVISIBLE);

            final ProfileViewHolder finalHolder = holder;

            picasso.load(match.profilePictureUrl).error(R.drawable.profile_pic_ph).fit().centerCrop().into(holder.imageView, new Callback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                    // only show when image has loaded completely
                    finalHolder.imageView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {
                    // On failure the error drawable is set, but the view stays invisible because
                    // it is made visible only in onSuccess.
                    callback.onError("Image not loaded");
                }
            });

            // A failure reading photoUrls, such as a null list, is caught and logged, and the icon
            // keeps whatever visibility it had before.
            try {
                // Two or more URLs show the icon, and one or none hides it. INVISIBLE keeps its
                // space in the layout.
                if (match.photoUrls.size() > 1) {
                    convertView.findViewById(R.id.more_photos_icon).setVisibility(View.VISIBLE);
                } else {
                    convertView.findViewById(R.id.more_photos_icon).setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                Log.e("Get photos", e.getMessage());
            }
        }

        return convertView;
    }

    /**
     * Caches only the picture view. The badge and the more-photos icon are looked up again on
     * every bind.
     */
    static class ProfileViewHolder {
        ImageView imageView;
    }
}
