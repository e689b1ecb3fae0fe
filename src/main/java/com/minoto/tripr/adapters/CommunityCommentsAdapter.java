/*
 * Feeds a list view with a discussion thread: position 0 shows the parent post, position 1 a radio
 * selector that asks the host to reload the thread sorted by popularity or recency, and every
 * later position shows a comment. getView picks one of three layouts from getItemViewType, caches
 * its child views in a ViewHolder stored as the view's tag, and then binds the Post at the same
 * index. Vote taps update the tile at once and send the vote to the backend. Success writes the
 * new vote and count into the Post, while failure redraws the tile from the unchanged Post. The
 * more menu deletes the user's own post and then refreshes, or reports another user.
 */
package com.minoto.tripr.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.minoto.tripr.R;
import com.minoto.tripr.activities.OtherPersonsProfileActivity;
import com.minoto.tripr.controllers.Helper;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.interfaces.CommunityPostInterface;
import com.minoto.tripr.models.Post;

import java.util.Date;
import java.util.List;

public class CommunityCommentsAdapter extends ArrayAdapter<Post> {

    private final LayoutInflater inflater;
    private final String currentUserId;
    /**
     * Returned by getViewTypeCount; it must match the three tile constants below so the list
     * recycles each layout only for its own type.
     */
    private static final int TILE_TYPES_NUMBER = 3;
    /**
     * These strings are compared with Post.getUserVote() and sent as the vote type to the backend.
     */
    public static final String VOTED_UP = "up";
    public static final String VOTED_DOWN = "down";
    public static final String VOTED_NONE = "none";
    /**
     * View type ids must stay within 0 to TILE_TYPES_NUMBER - 1 for the list's recycling.
     */
    private static final int PARENT_POST_TILE = 0;
    private static final int TYPE_SELECTOR = 1;
    private static final int COMMENT_TILE = 2;
    /**
     * This is the same list handed to the superclass; getCount uses its size, including the entry
     * at the selector's position.
     */
    private List<Post> mPostsList;
    private Context mContext;
    /**
     * The host callback, used to reload the thread after a sort change or a delete.
     */
    CommunityPostInterface mCallActivityMethod;
    private Picasso picasso;
    private String commentsType;


    public CommunityCommentsAdapter(Context context, List<Post> postsList, CommunityPostInterface callActivityMethod) {
        super(context, R.layout.post_layout, postsList);
        this.mCallActivityMethod = callActivityMethod;
        this.mContext = context;
        this.mPostsList = postsList;
        // Read once at construction; each bind compares it with the post author to disable voting
        // and to choose the menu.
        currentUserId = TriprApplication.getBackend().getCurrentUser().userId;
        picasso = TriprApplication.getPicasso();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }


    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;
        final View v;
        // The type depends only on position: 0 is the parent, 1 is the selector, and anything
        // later is a comment.
        final int type = getItemViewType(position);
        // A fresh view is inflated only when no recycled view of this type is offered.
        if (convertView == null) {
            if (type == TYPE_SELECTOR) {
                v = inflater.inflate(R.layout.community_type_selecter, parent, false);
            } else {
                v = type == PARENT_POST_TILE ? inflater.inflate(R.layout.parent_post_layout, parent, false) : inflater.inflate(R.layout.comment_layout, parent, false);
            }
            holder = new ViewHolder();
            switch (type) {
                case PARENT_POST_TILE:
                    holder.postCommentsNumber = (TextView) v.findViewById(R.id.comment_number);
                    holder.postCommentsLabel = (TextView) v.findViewById(R.id.comment_label);
                    holder.postCommentsIcon = (ImageView) v.findViewById(R.id.comment_icon);
                    break;
                case TYPE_SELECTOR:
                    holder.commentsTypeRadioGroup = (RadioGroup) v.findViewById(R.id.radio_group_community_posts_type);
                    holder.commentsMostPopularButton = (RadioButton) v.findViewById(R.id.radio_most_popular);
                    holder.commentsMostRecentButton = (RadioButton) v.findViewById(R.id.radio_most_recent);
                    // Setting the check before attaching the listener keeps this initial selection
                    // from firing a refresh.
                    holder.commentsTypeRadioGroup.check(R.id.radio_most_popular);
                    // Each change of selection sends the matching sort key to the host, which is
                    // expected to reload the list.
                    holder.commentsTypeRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                        if (group.getId() == R.id.radio_group_community_posts_type) {
                            switch (checkedId) {
                                case R.id.radio_most_popular:
                                    mCallActivityMethod.refresh("mostPopular");
                                    break;
                                case R.id.radio_most_recent:
                                    mCallActivityMethod.refresh("mostRecent");
                                    break;

                            }
                        }
                    });
                    v.setTag(holder);
                    // The selector returns before binding, because its holder has no post views
                    // and the Post at index 1 is never shown.
                    return v;
            }
            // The parent and comment layouts both need these ids, since the binding below treats
            // them the same.
            holder.profilePhoto = (RoundedImageView) v.findViewById(R.id.user_photo);
            holder.userName = (TextView) v.findViewById(R.id.user_name);
            holder.postTime = (TextView) v.findViewById(R.id.comment_time);
            holder.postContent = (TextView) v.findViewById(R.id.comment_content);
            holder.postRank = (TextView) v.findViewById(R.id.rank_number);
            holder.moreButton = (ImageView) v.findViewById(R.id.more_icon);
            holder.upButton = (ImageView) v.findViewById(R.id.up_icon);
            holder.downButton = (ImageView) v.findViewById(R.id.down_icon);
            v.setTag(holder);
        } else {
            // A recycled view keeps its holder; a recycled selector comes back untouched, so the
            // user's current choice stays checked.
            holder = (ViewHolder) convertView.getTag();
            switch (type) {
                case TYPE_SELECTOR:
                    return convertView;
                default:
                    v = convertView;
                    break;
            }

        }

        // An empty list yields a count of 0, so this guard only matters if getView is called
        // anyway.
        if (!mPostsList.isEmpty()) {
            final Post mPost = mPostsList.get(position);
            picasso.load(mPost.getProfilePhotoUrl()).fit().
                    centerCrop().error(R.drawable.profile_pic_ph).into(holder.profilePhoto);
            holder.userName.setText(mPost.getName());
            // Listeners are rebound on every bind so that a recycled view acts on its current
            // post, not on a post it showed earlier.
            holder.userName.setOnClickListener(v1 -> {
                startOtherPersonProfileActivity(mPost);
            });
            holder.profilePhoto.setOnClickListener(v1 -> {
                startOtherPersonProfileActivity(mPost);
            });
            // The created date is converted from UTC to local time before it is formatted as a
            // display time.
            Date localDate = Helper.convertUtcToLocalTime(mPost.getCreatedDate());
            String postTime = Helper.getPostTime(localDate);
            holder.postTime.setText(postTime);
            holder.postContent.setText(mPost.getFormattedBody());
            switch (type) {
                case PARENT_POST_TILE:
                    // Only the parent tile has the comment-count view; for comment tiles that
                    // holder field is null.
                    holder.postCommentsNumber.setText(mPost.getNumberOfComments());
                    break;
            }
            setVoteNumber(mPost, holder);
            // On the user's own posts the arrows are shown disabled and their listeners are
            // cleared, so a recycled view can't keep a vote listener for another post.
            if (currentUserId.equals(mPost.getUserId())) {
                holder.upButton.setImageResource(R.drawable.up_disabled);
                holder.downButton.setImageResource(R.drawable.down_disabled);
                holder.upButton.setOnClickListener(null);
                holder.downButton.setOnClickListener(null);
            } else {

                setVoteButtonColors(mPost, holder);
                // The new count is computed from the Post's stored votes and vote, which change
                // only after the server succeeds. For example, with votes "3" and a prior down
                // vote, a tap gives 3 + 2 = 5 and shows "+5". Tapping again after an up vote
                // withdraws it (type none, 3 - 1 = 2). Any vote value other than up or down counts
                // as no vote.
                holder.upButton.setOnClickListener(v1 -> {
                    String voteType = VOTED_UP;
                    int votes = Integer.parseInt(mPost.getVotes());
                    switch (mPost.getUserVote()) {
                        case VOTED_UP:
                            holder.upButton.setImageResource(R.drawable.up);
                            holder.downButton.setImageResource(R.drawable.down);
                            voteType = VOTED_NONE;
                            votes--;
                            break;
                        case VOTED_DOWN:
                            holder.upButton.setImageResource(R.drawable.up_pressed);
                            holder.downButton.setImageResource(R.drawable.down);
                            votes = votes + 2;
                            break;
                        default:
                            holder.upButton.setImageResource(R.drawable.up_pressed);
                            holder.downButton.setImageResource(R.drawable.down);
                            votes++;
                            break;

                    }
                    // Only positive counts get a plus sign; zero shows "0" and negatives keep
                    // their minus.
                    holder.postRank.setText(((votes > 0) ? "+" : "") + votes);
                    setVoteNumberColor(votes, holder);
                    // Effectively final copies are needed because the backend callback lambda
                    // captures them.
                    final String finalVoteType = voteType;
                    int finalVotes = votes;

                    TriprApplication.getBackend().vote(mPost.getPostId(), voteType,
                            (success, error) -> {
                                // On failure the tile is redrawn from the Post, which still holds
                                // the old count and vote, undoing the optimistic change; the
                                // Snackbar is anchored to this tile.
                                if (!success) {
                                    Snackbar.make(v, "Sorry, try again", Snackbar.LENGTH_LONG).show();
                                    setVoteNumber(mPost, holder);
                                    setVoteButtonColors(mPost, holder);
                                } else {
                                    // On success the Post is updated so the next tap and later
                                    // rebinds start from the new state.
                                    mPost.setUserVote(finalVoteType);
                                    mPost.setVotes(finalVotes + "");
                                }
                            });
                });

                // This mirrors the up handler. For example, with votes "3" and a prior up vote, a
                // tap gives 3 - 2 = 1 and shows "+1"; tapping after a down vote withdraws it (3 +
                // 1 = 4).
                holder.downButton.setOnClickListener(v1 -> {
                    String voteType = VOTED_DOWN;
                    int votes = Integer.parseInt(mPost.getVotes());
                    switch (mPost.getUserVote()) {
                        case VOTED_DOWN:
                            holder.upButton.setImageResource(R.drawable.up);
                            holder.downButton.setImageResource(R.drawable.down);
                            voteType = VOTED_NONE;
                            votes++;
                            break;
                        case VOTED_UP:
                            holder.upButton.setImageResource(R.drawable.up);
                            holder.downButton.setImageResource(R.drawable.down_pressed);
                            votes = votes - 2;
                            break;
                        default:
                            holder.upButton.setImageResource(R.drawable.up);
                            holder.downButton.setImageResource(R.drawable.down_pressed);
                            votes--;
                            break;
                    }
                    holder.postRank.setText(((votes > 0) ? "+" : "") + votes);
                    setVoteNumberColor(votes, holder);
                    final String finalVoteType = voteType;
                    int finalVotes = votes;
                    TriprApplication.getBackend().vote(mPost.getPostId(), voteType,
                            (success, error) -> {
                                if (!success) {
                                    Snackbar.make(v, "Sorry, try again", Snackbar.LENGTH_LONG).show();
                                    setVoteNumber(mPost, holder);
                                    setVoteButtonColors(mPost, holder);
                                } else {
                                    mPost.setUserVote(finalVoteType);
                                    mPost.setVotes(finalVotes + "");
                                }
                            });
                });

            }
            // The menu is chosen by ownership, using the same author check as the voting branch.
            if (currentUserId.equals(mPost.getUserId())) {
                // If it is own post, set up menu to delete post.
                holder.moreButton.setOnClickListener((v2) -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setItems(R.array.your_post_menu, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0: {
                                    // Menu item 0 deletes the post; the host is told to refresh
                                    // whatever the callback's success flag says.
                                    TriprApplication.getBackend().deletePost(mPost.getPostId(),
                                            (success, error) -> {
                                                mCallActivityMethod.refresh();
                                            });
                                    break;
                                }
                            }
                        }
                    });
                    builder.create().show();
                });
            } else {
                // Not own post. Only allow to report the user.
                holder.moreButton.setOnClickListener((v2) -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setItems(R.array.other_user_post_menu, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0: {
                                    // Menu item 0 reports the post's author; any other item does
                                    // nothing.
                                    TriprApplication.getBackend().reportUser(mPost.getUserId(), mContext);
                                    break;
                                }
                            }
                        }
                    });
                    builder.create().show();
                });
            }
        }

        return v;
    }

    /**
     * Draws the count and its colour from the Post's stored string. For example, "5" shows "+5" in
     * green, "-2" shows "-2" in red, and "0" shows "0" in grey. The string must parse as an int,
     * or Integer.parseInt throws.
     */
    private void setVoteNumber(Post mPost, ViewHolder holder) {
        holder.postRank.setText(((Integer.parseInt(mPost.getVotes()) > 0) ? "+" : "") + mPost.getVotes());
        if (Integer.parseInt(mPost.getVotes()) > 0) {
            holder.postRank.setTextColor(holder.postRank.getResources().getColor(R.color.tripr_green));
        } else if (Integer.parseInt(mPost.getVotes()) < 0) {
            holder.postRank.setTextColor(holder.postRank.getResources().getColor(R.color.red));
        } else {
            holder.postRank.setTextColor(holder.postRank.getResources().getColor(R.color.grey));
        }
    }

    /**
     * Uses the same colour rule as setVoteNumber, but takes the unsaved count computed during a
     * vote tap.
     */
    private void setVoteNumberColor(int votes, ViewHolder holder) {
        if (votes > 0) {
            holder.postRank.setTextColor(holder.postRank.getResources().getColor(R.color.tripr_green));
        } else if (votes < 0) {
            holder.postRank.setTextColor(holder.postRank.getResources().getColor(R.color.red));
        } else {
            holder.postRank.setTextColor(holder.postRank.getResources().getColor(R.color.grey));
        }
    }

    /**
     * Sets the arrow icons from the stored vote; a value other than none, up or down leaves the
     * icons as they were.
     */
    private void setVoteButtonColors(Post mPost, ViewHolder holder) {
        switch (mPost.getUserVote()) {
            case VOTED_NONE:
                holder.upButton.setImageResource(R.drawable.up);
                holder.downButton.setImageResource(R.drawable.down);
                break;
            case VOTED_UP:
                holder.upButton.setImageResource(R.drawable.up_pressed);
                holder.downButton.setImageResource(R.drawable.down);
                break;
            case VOTED_DOWN:
                holder.upButton.setImageResource(R.drawable.up);
                holder.downButton.setImageResource(R.drawable.down_pressed);
                break;
        }
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getCount() {
        // The count is the list size, so the list must hold the parent at index 0 and an entry at
        // index 1 for the selector.
        return mPostsList.size();
    }

    @Override
    public int getViewTypeCount() {
        return TILE_TYPES_NUMBER;
    }

    @Override
    public int getItemViewType(int position) {
        // Position alone decides the type, so the parent and the selector always occupy the first
        // two rows.
        switch (position) {
            case 0:
                return PARENT_POST_TILE;
            case 1:
                return TYPE_SELECTOR;
            default:
                return COMMENT_TILE;
        }
    }

    /**
     * Only the fields for the tile's type are filled: selector fields for the selector,
     * comment-count fields for the parent, and the post fields for the parent and comments.
     */
    static class ViewHolder {
        TextView postCommentsNumber;
        TextView postCommentsLabel;
        ImageView postCommentsIcon;
        RoundedImageView profilePhoto;
        TextView userName;
        TextView postTime;
        TextView postContent;
        ImageView moreButton;
        TextView postRank;
        ImageView upButton;
        ImageView downButton;
        RadioGroup commentsTypeRadioGroup;
        RadioButton commentsMostPopularButton;
        RadioButton commentsMostRecentButton;
    }

    /**
     * Opens the profile screen for the post's author, passing the author's user id as an extra.
     */
    private void startOtherPersonProfileActivity(Post mPost) {
        Intent intent = new Intent(mContext, OtherPersonsProfileActivity.class);
        intent.putExtra(OtherPersonsProfileActivity.INTENT_EXTRA_USERID, mPost.getUserId());
        mContext.startActivity(intent);
    }

}
