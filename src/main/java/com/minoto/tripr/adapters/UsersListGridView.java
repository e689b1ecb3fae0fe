/*
 * Feeds a grid with one cell per SmallProfile, showing the first name and the profile picture in
 * the item layout given to the constructor. getView reuses cells through a holder kept in the view
 * tag and loads photos through the shared Picasso instance, showing a placeholder drawable when a
 * load fails.
 */
package com.minoto.tripr.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minoto.tripr.R;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.models.SmallProfile;

import java.util.List;

public class UsersListGridView extends BaseAdapter {
    private Context mContext;
    /**
     * Layout resource id; it must contain the textview_connection_name and imageview_connection
     * views that getView looks up.
     */
    private int mItemLayout;
    private List<SmallProfile> mValues;

    private LayoutInflater inflater;

    @Override
    public int getCount() {
        int count = 0;
        // A null list counts as zero cells.
        if (mValues != null) count = mValues.size();
        return count;
    }

    public UsersListGridView(Context context, List<SmallProfile> values, int res) {
        mContext = context;
        mValues = values;
        mItemLayout = res;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object getItem(int position) {
        return mValues.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0, whatever its position.
        return 0;
    }

    static class UserViewHolder{
        ImageView profilePhoto;
        TextView name;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        UserViewHolder userHolder;
        if(convertView == null) {
            userHolder = new UserViewHolder();
            convertView = inflater.inflate(mItemLayout, viewGroup, false);
            userHolder.name = (TextView) convertView.findViewById(R.id.textview_connection_name);
            userHolder.profilePhoto = (ImageView) convertView.findViewById(R.id.imageview_connection);
            convertView.setTag(userHolder);
        } else {
            userHolder = (UserViewHolder) convertView.getTag();
        }

        // A position beyond the list returns the inflated or recycled cell without binding new
        // data.
        if (position < getCount()) {

            SmallProfile sp = mValues.get(position);
            userHolder.name.setText(sp.firstName);
            // Picasso loads the profile picture URL into the recycled image view and falls back to
            // profile_pic_ph on failure.
            TriprApplication.getPicasso().load(sp.profilePictureUrl)
                    .error(R.drawable.profile_pic_ph)
                    .into(userHolder.profilePhoto);
        }
        return convertView;
    }
}
