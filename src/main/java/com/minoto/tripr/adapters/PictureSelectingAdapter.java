/*
 * Fills a grid of square pictures from a list of image locations, loading each one through the
 * shared Picasso instance, fitted and center-cropped to the cell. Null entries are allowed and
 * show an empty cell. Cells are recycled, and the image view is cached in a static holder stored
 * in the view tag.
 */
package com.minoto.tripr.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.squareup.picasso.Picasso;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.ui.SquareImageView;

import java.util.ArrayList;

public class PictureSelectingAdapter extends BaseAdapter {
    LayoutInflater inflater;
    private final Picasso picasso;
    private ArrayList<String> listOfPictures;
    private Context context;

    public PictureSelectingAdapter(Context context, ArrayList<String> listOfPictures) {
        this.listOfPictures = listOfPictures;
        // Logs the whole list on construction, which also means the list must not be null.
        Log.d("TUD-PICSELECTOR", "list: " + listOfPictures.toString());
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.picasso = TriprApplication.getPicasso();
    }

    @Override
    public int getCount() {
        return listOfPictures.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the picture location.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        PictureSelectingViewHolder holder;

        if(view == null) {
            view = inflater.inflate(R.layout.picture, parent,false);

            holder = new PictureSelectingViewHolder();
            holder.imageView = (SquareImageView) view.findViewById(R.id.picture);

            view.setTag(holder);
        } else {
            holder = (PictureSelectingViewHolder) view.getTag();
        }

       if(listOfPictures.get(position) != null) {
           // fit() waits until the image view has been measured, then resizes the decoded image to
           // that size before centerCrop fills the square.
           picasso.load(listOfPictures.get(position)).fit().centerCrop().into(holder.imageView);
        } else {
           // a recycled cell drops its picture and any load still coming
           picasso.cancelRequest(holder.imageView);
           holder.imageView.setImageDrawable(null);
        }

        return view;
    }

    /**
     * Static, so holders keep no reference to the adapter instance.
     */
    static class PictureSelectingViewHolder {
        SquareImageView imageView;
    }
}
