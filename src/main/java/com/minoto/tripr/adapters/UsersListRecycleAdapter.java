/*
 * Shows a list of SmallProfile entries as RecyclerView rows, each with the first name and a
 * picture loaded by the application's shared Picasso instance. The layout id passed to the
 * constructor is inflated per row, and image taps are passed on as the row position to the
 * listener given to SetOnItemClickListener, which must be set before any tap.
 */
package com.minoto.tripr.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.models.SmallProfile;

import java.util.List;

public class UsersListRecycleAdapter extends RecyclerView.Adapter<UsersListRecycleAdapter.RecViewHolder> {
    private List<SmallProfile> mValues;
    private int mItemLayout;
    private OnItemClickListener mOnItemClickListener;
    private final Picasso picasso;

    public UsersListRecycleAdapter(List<SmallProfile> profiles, int itemLayout) {
        // The list is kept by reference, so the adapter reads its current contents.
        mValues = profiles;
        mItemLayout = itemLayout;
        picasso = TriprApplication.getPicasso();
    }

    @Override
    public RecViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent still
        // supplies layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(mItemLayout, parent, false);
        return new RecViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecViewHolder viewHolder, int position) {
        SmallProfile profile = mValues.get(position);
        viewHolder.name.setText(profile.firstName);
        // set on item click listener
        viewHolder.imageView.setOnClickListener(view -> mOnItemClickListener.onItemClick(position));
        picasso.load(profile.profilePictureUrl)
                .error(R.drawable.profile_pic_ph)
                .into(viewHolder.imageView);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class RecViewHolder extends RecyclerView.ViewHolder{
        RoundedImageView imageView;
        TextView name;
        private AdapterView.OnItemClickListener mOnItemClickListener;

        public RecViewHolder(View itemView) {
            super(itemView);
            // Both ids must exist in the item layout, or these fields are null.
            imageView = (RoundedImageView) itemView.findViewById(R.id.imageview_connection);
            name = (TextView) itemView.findViewById(R.id.textview_connection_name);
        }
    }

    public void SetOnItemClickListener(OnItemClickListener onItemClickListener){
        mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener{
        void onItemClick(int position);
    }
}
