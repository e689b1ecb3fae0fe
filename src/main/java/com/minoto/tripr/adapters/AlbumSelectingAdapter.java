/*
 * Fills a list of album rows from two parallel lists. Each row shows the album name and the count
 * stored at the same index in the count list. getCount uses only the album list, so the count list
 * needs at least as many entries, in matching order.
 */
package com.minoto.tripr.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.minoto.tripr.R;

import java.util.ArrayList;

public class AlbumSelectingAdapter extends BaseAdapter {

    private ArrayList<String> listOfAlbums;
    private ArrayList<String> listOfAlbumCount;
    private Context context;

    public AlbumSelectingAdapter(Context context, ArrayList<String> listOfAlbums, ArrayList<String> listOfAlbumCount) {
        this.listOfAlbums = listOfAlbums;
        this.listOfAlbumCount = listOfAlbumCount;
        this.context = context;
    }

    @Override
    public int getCount() {
        return listOfAlbums.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the album name.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the layout only when no recycled row is available. There is no holder, so both
        // text views are looked up again on every call.
        if(view == null) {
            view = inflater.inflate(R.layout.album, null, false);
        }

        TextView albumTV = (TextView) view.findViewById(R.id.albumTV);
        albumTV.setText(listOfAlbums.get(position));

        TextView albumCountTV = (TextView) view.findViewById(R.id.albumCountTV);
        // The count "-1" marks an entry that shows the "photos of you" text instead of a number.
        // Any other count, such as "12", is shown as "12 photos".
        if(listOfAlbumCount.get(position).equals("-1")) {
            albumCountTV.setText(R.string.text_photos_of_you);
        } else {
            albumCountTV.setText(listOfAlbumCount.get(position) + " photos");
        }
        return view;
    }
}
