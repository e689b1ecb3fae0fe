/*
 * Binds PlaceComment entries to comment tiles, showing the commenter's first name, the comment
 * text and a profile picture loaded through the application's shared Picasso instance. The same
 * list is given to ArrayAdapter, which takes the row count from it, while getView reads entries
 * from the stored reference. Tiles are recycled, and their child views are cached in a ViewHolder
 * kept in the view tag.
 */
package com.minoto.tripr.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.models.PlaceComment;

import java.util.List;

public class CommentsListAdapter extends ArrayAdapter<PlaceComment> {
    private Context mContext;
    private List<PlaceComment> mValues;
    private final Picasso picasso;
    LayoutInflater inflater;

    public CommentsListAdapter(Context context, List<PlaceComment> placeComments) {
        super(context, R.layout.comment_tile, placeComments);
        this.mContext = context;
        this.mValues = placeComments;
        this.picasso = TriprApplication.getPicasso();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // reuse views
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.comment_tile, parent, false);
            holder = new ViewHolder();

            holder.name = (TextView) convertView.findViewById(R.id.userName);
            holder.comment = (TextView) convertView.findViewById(R.id.userComment);
            holder.profilePhoto = (ImageView) convertView.findViewById(R.id.comment_profile_picture);
            // Storing the holder in the tag lets a recycled tile skip the three findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // An entry's profile must be non-null here, since its first name and picture URL are read
        // directly.
        if (!mValues.isEmpty()) {
            holder.name.setText(mValues.get(position).profile.firstName);
            holder.comment.setText(mValues.get(position).comment);

            String photoURL = mValues.get(position).profile.profilePictureUrl;
            // Picasso replaces any earlier request aimed at the same ImageView, so a recycled tile
            // ends up with this comment's photo and not a late one from its previous use.
            picasso.load(photoURL).into(holder.profilePhoto);

        }

        return convertView;
    }

    private class ViewHolder {

        TextView name;
        TextView comment;
        ImageView profilePhoto;
    }
}
