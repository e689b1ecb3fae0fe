/*
 * Lists the comments for the place given by the "placeId" argument and lets the user post a new
 * one. The fragment and its RecyclerViewAdapter share one list. download clears that list, fills
 * it with the backend's comments in reversed order and notifies the adapter. addComment sends the
 * typed text and, on success, runs download again. The adapter shows a single placeholder tile
 * while the list is empty and one comment tile per entry otherwise.
 */
package com.minoto.tripr.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.minoto.tripr.R;
import com.minoto.tripr.controllers.Backend;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.models.PlaceComment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ForumFragment extends Fragment implements View.OnClickListener {

    /**
     * Shared with the adapter; it is changed in place and never reassigned.
     */
    private List<PlaceComment> contents;
    private RecyclerView recyclerView;
    private RecyclerViewAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private EditText newCommentText;
    private ImageView sendButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contents = new ArrayList<>();
        // Built once per fragment in onCreate and attached to each new RecyclerView in
        // setupRecyclerView.
        adapter = new RecyclerViewAdapter(getActivity(), contents);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_forum, container, false);

        recyclerView = (RecyclerView) rootview.findViewById(R.id.recyclerview);
        setupRecyclerView();
        newCommentText = (EditText) rootview.findViewById(R.id.new_comment);
        sendButton = (ImageView) rootview.findViewById(R.id.send_button);
        sendButton.setOnClickListener(this);

        // No callback is needed for the first load.
        download(null);

        return rootview;
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * callback may be null; when given, it hears done(false, message) on failure or done(true,
     * null) after the list is replaced. With no placeId the method only logs and never calls back.
     */
    private void download(final DownloadCallback callback) {
        String placeId = getArguments().getString("placeId");
        if (placeId == null) {
            Log.e("download", "error: placeId argument is null");
        } else {
            TriprApplication.getBackend().getPlaceComments(
                    placeId,
                    new Backend.GetPlaceCommentsCallback() {
                        @Override
                        public void done(boolean success, List placeComments, String error) {
                            if (!success) {
                                Log.e("download", "getPlaceComments error: " + error);
                                if (callback != null) {
                                    callback.done(false, "getPlaceComments error: " + error);
                                }
                            } else {
                                contents.clear();
                                // reverse list
                                Collections.reverse(placeComments);
                                contents.addAll(placeComments);
                                // The adapter holds the same list, so this refreshes every row,
                                // including the switch between the placeholder and real tiles.
                                adapter.notifyDataSetChanged();
                                if (callback != null) {
                                    callback.done(true, null);
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send_button) {
            addComment();
        }
    }

    /**
     * The input is cleared before the request, so a failed send is reported only by a toast, and
     * the toast is skipped once the fragment has left its activity.
     */
    private void addComment() {
        String placeId = getArguments().getString("placeId");
        String comment = newCommentText.getText().toString();
        newCommentText.setText("");
        TriprApplication.getBackend().addPlaceComment(
                placeId,
                comment,
                new Backend.AddPlaceCommentCallback() {
                    @Override
                    public void done(boolean success, String error) {
                        if (!success) {
                            Log.e("addComment", "addPlaceComment error: " + error);
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), R.string.toast_forum_send_error, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Reloads all comments so the new one shows up, in the same reversed
                            // order that download applies.
                            download(null);
                        }
                    }
                }
        );
    }

    public interface DownloadCallback {
        void done(boolean success, String error);
    }

    public static class RecyclerViewAdapter
            extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

        /**
         * View type of the placeholder tile; rows that use super.getItemViewType get the default
         * type 0, so the two never clash.
         */
        private static final int EMPTY_VIEW = 10;

        private List<PlaceComment> mValues;
        private final TypedValue mTypedValue = new TypedValue();
        private int mBackground;

        public RecyclerViewAdapter(Context context, List<PlaceComment> values) {
            // Resolves the theme's selectableItemBackground attribute to a resource id that each
            // comment tile gets as its background.
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;
            mValues = values;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            ViewHolder holder;
            // The placeholder tile is inflated without the selectable background.
            if (viewType == EMPTY_VIEW) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_comment_tile, parent, false);
                holder = new ViewHolder(view);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_tile, parent, false);
                view.setBackgroundResource(mBackground);
                holder = new ViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // For the placeholder, position 0 is bound while the list is empty, so this guard
            // skips binding.
            if (mValues.size() > position) {
                // because mValues can become empty when there's an update,
                // we need to double check whether we should create the view
                final PlaceComment mValue = mValues.get(position);
                holder.mName.setText(mValue.profile.firstName);
                holder.mComment.setText(mValue.comment);

                String photoUrl = mValue.profile.profilePictureUrl;
                TriprApplication.getPicasso()
                        .load(photoUrl)
                        .fit()
                        .centerCrop()
                        .into(holder.mProfilePhoto);
            }
        }

        @Override
        public int getItemCount() {
            // Reports 1 for an empty list so the placeholder row exists, e.g. 0 comments give 1
            // row and 5 comments give 5 rows.
            return mValues.size() > 0 ? mValues.size() : 1 ;
        }

        @Override
        public int getItemViewType(int position) {
            // Every row is EMPTY_VIEW while the list is empty, and every row has the default type
            // otherwise.
            return mValues.size() == 0 ? EMPTY_VIEW : super.getItemViewType(position);
        }

        /**
         * Caches the photo, name and comment views of a tile so binding does not look them up
         * again.
         */
        public static class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final ImageView mProfilePhoto;
            public final TextView mName;
            public final TextView mComment;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mProfilePhoto = (ImageView) view.findViewById(R.id.comment_profile_picture);
                mName = (TextView) view.findViewById(R.id.userName);
                mComment = (TextView) view.findViewById(R.id.userComment);
            }
        }
    }
}
