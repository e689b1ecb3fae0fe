/*
 * Shows profile photos for editing, where each entry is either an image URL or one of two marker
 * strings. "insert_new_picture" shows the placeholder with an add icon, "insert_progress_bar"
 * shows the placeholder with a delete icon and a visible progress bar, and any other value is
 * loaded as an image. Each cell's button reports taps with the cell's position to a listener set
 * from outside, which then decides what to add or delete.
 */
package com.minoto.tripr.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Picasso;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.ui.SquareImageView;

import java.util.ArrayList;

public class PhotoAdapter extends BaseAdapter {

    private final Picasso picasso;
    LayoutInflater inflater;
    private Context mContext;
    /**
     * May be null, in which case no click handler is attached to the cell buttons.
     */
    private AdapterView.OnItemClickListener itemButtonClickListener;
    private ArrayList<String> mPhotos;

    public PhotoAdapter(Context context, ArrayList<String> photos) {
        mContext = context;
        mPhotos = photos;
        picasso = TriprApplication.getPicasso();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mPhotos.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Only cells bound after this call get the listener. Cells already on screen pick it up when
     * getView next binds them.
     */
    public void setItemButtonClickListener (AdapterView.OnItemClickListener listener){
        itemButtonClickListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // reuse views
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.photo_edit_profile_item, parent, false);
            holder = new ViewHolder();

            holder.photoIV = (SquareImageView) convertView.findViewById(R.id.photo);
            holder.buttonIV = (ImageView) convertView.findViewById(R.id.button);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // An empty list or an empty entry skips all binding, so the cell keeps its current image,
        // icon and button handler.
        if (!mPhotos.isEmpty() && !mPhotos.get(position).isEmpty()) {

            String photoURL = mPhotos.get(position);

            if ("insert_new_picture".equals(photoURL)) {
                // The placeholder serves as both the source and the error image, so this cell
                // always shows it, scaled to fill the square.
                picasso.load(R.drawable.profile_pic_ph).error(R.drawable.profile_pic_ph).fit().centerCrop().into(holder.photoIV);
                holder.buttonIV.setImageResource(R.drawable.addimageicon);
                holder.progressBar.setVisibility(View.GONE);
            } else if ("insert_progress_bar".equals(photoURL)) {
                picasso.load(R.drawable.profile_pic_ph).error(R.drawable.profile_pic_ph).fit().centerCrop().into(holder.photoIV);
                holder.buttonIV.setImageResource(R.drawable.deleteimageicon);
                holder.progressBar.setVisibility(View.VISIBLE);
            } else {
                // The placeholder is shown while the URL loads and stays if the load fails. fit()
                // with centerCrop() scales the image to the cell and crops the overflow.
                picasso.load(photoURL).placeholder(R.drawable.profile_pic_ph).error(R.drawable.profile_pic_ph).fit().centerCrop().into(holder.photoIV);
                holder.buttonIV.setImageResource(R.drawable.deleteimageicon);
                holder.progressBar.setVisibility(View.GONE);
            }

            // Attach onclick listener to button
            if (itemButtonClickListener != null){
                // The holder variable is assigned in two branches, so the anonymous listener needs
                // this final copy to capture it.
                final ViewHolder finalHolder = holder;
                holder.buttonIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes null as the parent and 0 as the id. Listeners should rely only on
                        // the position and the button view.
                        itemButtonClickListener.onItemClick(null, finalHolder.buttonIV, position, 0);
                    }
                });
            }
        }
        return convertView;
    }

    private class ViewHolder {

        SquareImageView photoIV;
        ImageView buttonIV;
        ProgressBar progressBar;
    }
}
