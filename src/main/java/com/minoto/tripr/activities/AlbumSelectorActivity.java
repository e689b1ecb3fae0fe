/*
 * Shows the signed-in user's Facebook photo albums as a list and returns one picked photo to the
 * caller. When an access token exists, a fixed "Tagged Photos" row is added first. A Graph API
 * request for "/me/albums" then appends one row per album that reports a count. Tapping a row
 * opens PictureSelectorActivity for that album. When that activity returns RESULT_OK, its
 * "photoUrl" is copied into this activity's result and the activity finishes.
 */
package com.minoto.tripr.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.minoto.tripr.R;
import com.minoto.tripr.adapters.AlbumSelectingAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumSelectorActivity extends AppCompatActivity {
    private AlbumSelectingAdapter adapter;
    /**
     * Holds only fetched album ids, so each id sits one index below its row in albumNames and
     * listOfAlbumCount, whose row 0 is the fixed tagged entry. The lists are static, so each
     * onCreate with a token replaces them for every instance.
     */
    public static ArrayList<String> albumIDs;
    public static ArrayList<String> albumNames;
    public static ArrayList<String> listOfAlbumCount;

    /**
     * Scratch values rewritten for each album inside the Graph callback.
     */
    String albumID,albumName,albumCount;
    ArrayList<String> listOfImages;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_selector);
        setToolbar();

        final AccessToken accessToken=AccessToken.getCurrentAccessToken();
        // Without a current access token no adapter is attached and no request is sent, so the
        // list stays empty.
        if(accessToken !=null) {
            albumIDs = new ArrayList<String>();
            albumNames = new ArrayList<String>();
            listOfAlbumCount = new ArrayList<String>();

            // Paired with the count string "-1" so both adapter lists keep the same length as rows
            // are appended.
            albumNames.add("Tagged Photos");
            listOfAlbumCount.add("-1");

            ListView albumListView = (ListView) findViewById(R.id.list_of_albums);

            adapter = new AlbumSelectingAdapter(getApplicationContext(), albumNames,listOfAlbumCount);
            albumListView.setAdapter(adapter);
            albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

                    Intent photoSelectIntent = new Intent(AlbumSelectorActivity.this,PictureSelectorActivity.class);
                    // Row 0 maps to the literal "tagged"; any other row uses the offset, e.g. row
                    // 3 reads albumIDs.get(2), the third kept album.
                    if(pos==0){
                        photoSelectIntent.putExtra("albumID","tagged");
                    }else{
                        photoSelectIntent.putExtra("albumID", albumIDs.get(pos - 1));
                    }

                    // Request code 1 is the one onActivityResult checks for.
                    startActivityForResult(photoSelectIntent, 1);

                }
            });

            Bundle parameters = new Bundle();
            // Asks for up to 100 albums in one page; no further pages are requested.
            parameters.putString("limit", "100");
            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/albums",
                    parameters,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {

                            Log.i("INFO: ", "RESPONSE: " + response.getRawResponse());


                            try {
                                // Parses the raw response text, so a null or non-JSON body, or one
                                // without "data", throws into the catch below.
                                JSONObject obj = new JSONObject(response.getRawResponse());
                                JSONArray dataArray=obj.getJSONArray("data");
                                // An empty array shows a notice but still reaches the adapter
                                // refresh below.
                                if (dataArray.length() == 0) {
                                    Snackbar
                                        .make(findViewById(R.id.list_of_albums), R.string.toast_facebook_photos_missing, Snackbar.LENGTH_SHORT)
                                        .show();
                                }
                                for(int i=0;i<dataArray.length();i++){
                                    albumID=dataArray.getJSONObject(i).get("id").toString();
                                    albumName=dataArray.getJSONObject(i).get("name").toString();
                                    // Albums without "count" are skipped in all three lists, which
                                    // keeps the one-row offset consistent.
                                    if(dataArray.getJSONObject(i).has("count")){
                                        // The count is concatenated into a string, e.g. 42 becomes
                                        // "42".
                                        albumCount=""+dataArray.getJSONObject(i).get("count");
                                        Log.d("DEBUG: ", "albumCount: " + albumCount);
                                        albumNames.add(albumName);
                                        albumIDs.add(albumID);
                                        listOfAlbumCount.add(albumCount);
                                        listOfImages=new ArrayList<String>();
                                        Log.i("INFO: ","albumID: "+albumID);
                                    }


                                }
                                // The callback runs after executeAsync has returned, so the new
                                // rows appear only after this notify.
                                adapter.notifyDataSetChanged();

                            } catch (Exception e) {
                                e.printStackTrace();
                                // Rows appended before the failure are kept and shown, alongside
                                // the connection notice.
                                adapter.notifyDataSetChanged();
                                Snackbar
                                    .make(findViewById(R.id.list_of_albums), R.string.toast_check_connection, Snackbar.LENGTH_SHORT)
                                    .show();
                            }
                        }
                    }
            );
            request.executeAsync();

        }

    }

    private void setToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        mTitle.setText(R.string.toolbar_album_select);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // pass the picked photo back to the caller
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Only a RESULT_OK reply to request 1 is forwarded; a cancelled picker leaves this
            // list open.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("photoUrl", data.getStringExtra("photoUrl"));
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

}
