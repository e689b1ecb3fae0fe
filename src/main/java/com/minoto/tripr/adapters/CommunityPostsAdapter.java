/*
 * Fills a list with one sort-selector row at position 0 followed by community post tiles, and
 * turns taps on those rows into backend calls and screen changes. getView builds or recycles each
 * row through a ViewHolder, binds the post at the same list index, and wires the vote, comment,
 * profile and menu listeners. A vote is shown on screen at once and sent to the backend through
 * TriprApplication; the Post changes only when that call succeeds, and on failure the row is
 * redrawn from the unchanged Post. Sort changes and deletions reach the hosting screen through the
 * CommunityPostInterface refresh calls.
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
import com.minoto.tripr.activities.PostActivity;
import com.minoto.tripr.controllers.Helper;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.interfaces.CommunityPostInterface;
import com.minoto.tripr.models.Post;

import java.util.Date;
import java.util.List;

public class CommunityPostsAdapter extends ArrayAdapter<Post> {

    /**
     * Vote states as strings; they are compared with Post.getUserVote() and passed to the backend
     * vote call, so they must match the values the Post model holds.
     */
    public static final String VOTED_NONE = "none";
    public static final String VOTED_UP = "up";
    public static final String VOTED_DOWN = "down";

    /**
     * View type ids; Android requires them to lie in 0 to getViewTypeCount() minus one, which
     * TILE_TYPES_NUMBER covers.
     */
    private final static int POST_TILE = 1;
    private final static int TYPE_SELECTOR = 0;
    private final static int TILE_TYPES_NUMBER = 2;

    private final LayoutInflater inflater;
    private List<Post> mPostsList;
    private Context mContext;
    private final String currentUserId;
    private String commentsType;

    private Picasso picasso;

    public CommunityPostsAdapter(Context context, List<Post> postsList, CommunityPostInterface callActivityMethod) {
        super(context, R.layout.post_layout, postsList);
        this.mCallActivityMethod = callActivityMethod;
        this.mContext = context;
        this.mPostsList = postsList;
        // The current user id is read once here, so getCurrentUser() must already return a user
        // when the adapter is built; later comparisons decide whether a post is the user's own.
        this.currentUserId = TriprApplication.getBackend().getCurrentUser().userId;
        this.picasso = TriprApplication.getPicasso();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Host callback, used to reload the list after a sort change or a deletion.
     */
    CommunityPostInterface mCallActivityMethod;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final Post mPost;
        // Position 0 is always the selector and every other position is a post tile, so a recycled
        // convertView handed in here always has the same type as the row being drawn.
        int type = getItemViewType(position);

        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_SELECTOR:
                    convertView = inflater.inflate(R.layout.community_type_selecter, parent, false);
                    holder.commentsTypeRadioGroup = (RadioGroup) convertView.findViewById(R.id.radio_group_community_posts_type);
                    holder.commentsMostPopularButton = (RadioButton) convertView.findViewById(R.id.radio_most_popular);
                    holder.commentsMostRecentButton = (RadioButton) convertView.findViewById(R.id.radio_most_recent);
                    // The default is checked before the listener is attached, so inflating the
                    // selector does not fire a refresh.
                    holder.commentsTypeRadioGroup.check(R.id.radio_most_popular);
                    holder.commentsTypeRadioGroup.setOnCheckedChangeListener((RadioGroup group, int checkedId) -> {
                        if (group.getId() == R.id.radio_group_community_posts_type) {
                            switch (checkedId) {
                                case R.id.radio_most_popular:
                                    mCallActivityMethod.refresh("mostPopular");
                                    break;
                                case R.id.radio_most_recent:
                                    mCallActivityMethod.refresh("mostRecent");
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    // The selector has no post data to bind, so it returns before the post-binding
                    // code below.
                    convertView.setTag(holder);
                    return convertView;
                case POST_TILE:
                    convertView = inflater.inflate(R.layout.post_layout, parent, false);
                    holder.profilePhoto = (RoundedImageView) convertView.findViewById(R.id.user_photo);
                    holder.userName = (TextView) convertView.findViewById(R.id.user_name);
                    holder.postTime = (TextView) convertView.findViewById(R.id.comment_time);
                    holder.postContent = (TextView) convertView.findViewById(R.id.comment_content);
                    holder.postCommentsNumber = (TextView) convertView.findViewById(R.id.comment_number);
                    holder.postCommentsLabel = (TextView) convertView.findViewById(R.id.comment_label);
                    holder.postCommentsIcon = (ImageView) convertView.findViewById(R.id.comment_icon);
                    holder.postRank = (TextView) convertView.findViewById(R.id.rank_number);
                    holder.moreButton = (ImageView) convertView.findViewById(R.id.more_icon);
                    holder.upButton = (ImageView) convertView.findViewById(R.id.up_icon);
                    holder.downButton = (ImageView) convertView.findViewById(R.id.down_icon);
                    convertView.setTag(holder);
                    break;
            }
        } else {
            // A recycled selector is returned untouched, which keeps whichever sort button the
            // user last chose.
            holder = (ViewHolder) convertView.getTag();
            switch (type) {
                case TYPE_SELECTOR:
                    return convertView;
                case POST_TILE:
                    break;
            }
        }


        // With an empty list, the inflated tile is returned without any data or listeners bound.
        if (!mPostsList.isEmpty()) { // fix crash when theres no posts

            // The adapter position is used directly as the list index, so index 0 is taken by the
            // selector row and post tiles start at index 1.
            mPost = mPostsList.get(position);

            picasso.load(mPost.getProfilePhotoUrl()).
                    fit().centerCrop().
                    error(R.drawable.profile_pic_ph).
                    into(holder.profilePhoto);

            holder.userName.setText(mPost.getName());
            holder.userName.setOnClickListener((View v) -> startOtherPersonProfileActivity(mPost));

            holder.profilePhoto.setOnClickListener((View v) -> {
                        startOtherPersonProfileActivity(mPost);
                    }
            );

            Date localDate = Helper.convertUtcToLocalTime(mPost.getCreatedDate());
            holder.postTime.setText(Helper.getPostTime(localDate));
            holder.postContent.setText(mPost.getFormattedBody());
            holder.postCommentsNumber.setText(mPost.getNumberOfComments());
            setVoteNumber(mPost, holder);

            // A user cannot vote on their own post, so both arrows get their disabled images.
            if (currentUserId.equals(mPost.getUserId())) {
                holder.upButton.setImageResource(R.drawable.up_disabled);
                holder.downButton.setImageResource(R.drawable.down_disabled);
                // Listeners are cleared because views are recycled; otherwise a tile reused for
                // the user's own post would keep the vote listeners of the post it showed before.
                holder.upButton.setOnClickListener(null);
                holder.downButton.setOnClickListener(null);
            } else {
                setVoteButtonColors(mPost, holder);

                /* Two methods below could be rewritten to one but eh...*/
                final ViewHolder finalHolder = holder;
                // The lambdas need an effectively final reference, and convertView is a parameter
                // that may be reassigned above, so it is copied here for the Snackbar.
                final View finalConvertView = convertView;
                holder.upButton.setOnClickListener((View v) -> {
                    String voteType = VOTED_UP;
                    // getVotes() must hold a decimal integer string, or parseInt throws
                    // NumberFormatException inside the click.
                    int votes = Integer.parseInt(mPost.getVotes());
                    // The new count is worked out from the Post's current vote. With votes "3":
                    // from none, up gives 4; from up, tapping again clears the vote and gives 2;
                    // from down, up gives 5 because the old −1 is removed and +1 is added. Any
                    // other value, including "none", takes the default branch.
                    switch (mPost.getUserVote()) {
                        default:
                            finalHolder.upButton.setImageResource(R.drawable.up_pressed);
                            finalHolder.downButton.setImageResource(R.drawable.down);
                            votes++;
                            break;
                        case VOTED_UP:
                            finalHolder.upButton.setImageResource(R.drawable.up);
                            finalHolder.downButton.setImageResource(R.drawable.down);
                            votes--;
                            voteType = VOTED_NONE;
                            break;
                        case VOTED_DOWN:
                            finalHolder.upButton.setImageResource(R.drawable.up_pressed);
                            finalHolder.downButton.setImageResource(R.drawable.down);
                            votes += 2;
                            break;
                    }
                    // A plus sign is added only for positive counts, so 5 shows "+5", 0 shows "0"
                    // and −2 shows "-2".
                    finalHolder.postRank.setText((votes > 0 ? "+" : "") + votes);
                    setVoteNumberColor(votes, finalHolder);

                    String finalVoteType = voteType;
                    String finalVotes = votes + "";
                    // The Post is not changed until this callback runs. On failure the Snackbar
                    // appears and the row is redrawn from the unchanged Post, undoing the
                    // optimistic display; on success the new vote and count are stored in the
                    // Post.
                    TriprApplication.getBackend().vote(mPost.getPostId(), finalVoteType, (success, error) -> {
                        if (success == false) {
                            Snackbar.make(finalConvertView, "Sorry, try again", Snackbar.LENGTH_LONG).show();
                            setVoteNumber(mPost, finalHolder);
                            setVoteButtonColors(mPost, finalHolder);
                        } else {
                            mPost.setUserVote(finalVoteType);
                            mPost.setVotes(finalVotes);
                        }

                    });

                });

                holder.downButton.setOnClickListener((View v) -> {
                    String voteType = VOTED_DOWN;
                    int votes = Integer.parseInt(mPost.getVotes());
                    // Mirror of the up button. With votes "3": from none, down gives 2; from up it
                    // gives 1 (the +1 is removed and −1 is added); from down, tapping again clears
                    // the vote and gives 4.
                    switch (mPost.getUserVote()) {
                        default:
                            finalHolder.upButton.setImageResource(R.drawable.up);
                            finalHolder.downButton.setImageResource(R.drawable.down_pressed);
                            votes--;
                            break;
                        case VOTED_UP:
                            finalHolder.upButton.setImageResource(R.drawable.up);
                            finalHolder.downButton.setImageResource(R.drawable.down_pressed);
                            votes -= 2;
                            break;
                        case VOTED_DOWN:
                            finalHolder.upButton.setImageResource(R.drawable.up);
                            finalHolder.downButton.setImageResource(R.drawable.down);
                            votes++;
                            voteType = VOTED_NONE;
                            break;
                    }
                    finalHolder.postRank.setText((votes > 0 ? "+" : "") + votes);
                    setVoteNumberColor(votes, finalHolder);

                    String finalVoteType = voteType;
                    String finalVotes = votes + "";

                    // Same flow as the up vote: the screen shows the result first, and the Post is
                    // updated only when the backend reports success.
                    TriprApplication.getBackend().vote(mPost.getPostId(), voteType, (success, error) -> {
                        if (success == false) {
                            Snackbar.make(finalConvertView, "Sorry, try again", Snackbar.LENGTH_LONG).show();
                            setVoteNumber(mPost, finalHolder);
                            setVoteButtonColors(mPost, finalHolder);
                        } else {
                            mPost.setUserVote(finalVoteType);
                            mPost.setVotes(finalVotes);
                        }
                    });
                });
            }
            // The comments label, icon and count each open the post's own screen.
            holder.postCommentsLabel.setOnClickListener((View v) -> {
                startPostActivity(mPost);
            });

            holder.postCommentsIcon.setOnClickListener((View v) -> {
                startPostActivity(mPost);
            });
            holder.postCommentsNumber.setOnClickListener((View v) -> {
                startPostActivity(mPost);
            });

            // The overflow menu offers different item arrays for the user's own posts and for
            // other users' posts; in each, only the item at index 0 does anything.
            if (currentUserId.equals(mPost.getUserId())) {
                holder.moreButton.setOnClickListener(view -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setItems(R.array.your_post_menu, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // The list is refreshed whether or not the delete succeeded,
                                    // since the callback does not check success.
                                    TriprApplication.getBackend().deletePost(mPost.getPostId(), (success, error) -> {
                                        mCallActivityMethod.refresh();
                                    });
                            }
                        }
                    });

                    builder.create().show();
                });
            } else {
                holder.moreButton.setOnClickListener(view -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setItems(R.array.other_user_post_menu, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // Item 0 of the other-user menu passes the post author's id
                                    // and the context to the backend report call.
                                    TriprApplication.getBackend().reportUser(mPost.getUserId(), mContext);
                            }
                        }
                    });

                    builder.create().show();
                });
            }

        }

        return convertView;
    }

    /**
     * Redraws the count and its colour from the Post itself. It is used both for the first binding
     * and to undo an optimistic change after a failed vote; the colour is green above 0, red below
     * 0 and grey at 0.
     */
    private void setVoteNumber(Post mPost, ViewHolder holder) {
        holder.postRank.setText((Integer.parseInt(mPost.getVotes()) > 0 ? "+" : "") + mPost.getVotes());
        if (Integer.parseInt(mPost.getVotes()) > 0) {
            holder.postRank.setTextColor(holder.postRank.getResources().getColor(R.color.tripr_green));
        } else if (Integer.parseInt(mPost.getVotes()) < 0) {
            holder.postRank.setTextColor(holder.postRank.getResources().getColor(R.color.red));
        } else {
            holder.postRank.setTextColor(holder.postRank.getResources().getColor(R.color.grey));
        }
    }

    /**
     * Same colour rule as setVoteNumber, but it works from a freshly computed count that has not
     * yet been stored in the Post.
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
     * Sets the arrow images from the stored vote. A value other than the three constants leaves
     * the images unchanged.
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
        // ArrayAdapter returns the position itself as the id.
        return super.getItemId(position);
    }

    @Override
    public int getCount() {
        // The count includes index 0, which is shown as the selector row, so the number of rows
        // equals the list size.
        return mPostsList.size();
    }

    @Override
    public int getViewTypeCount() {
        // Two types let ListView keep separate recycle pools, so a selector view is never handed
        // back for a post tile, and the reverse.
        return TILE_TYPES_NUMBER;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the selector, which is why getView treats every other position as a
        // post.
        return (position == 0) ? TYPE_SELECTOR : POST_TILE;
    }

    private void startPostActivity(Post mPost) {

        // The post is sent both by id and as a whole object; putExtra needs Post to be a type it
        // accepts, such as Serializable or Parcelable.
        Intent intent = new Intent(getContext(), PostActivity.class);
        intent.putExtra("parentPostId", mPost.getPostId());
        intent.putExtra("parentPost", mPost);
        mContext.startActivity(intent);
    }

    private void startOtherPersonProfileActivity(Post mPost) {
        // Opens the author's profile, keyed only by user id; both the name and the photo lead
        // here.
        Intent intent = new Intent(mContext, OtherPersonsProfileActivity.class);
        intent.putExtra(OtherPersonsProfileActivity.INTENT_EXTRA_USERID, mPost.getUserId());
        mContext.startActivity(intent);
    }

    /**
     * View holder to avoid continually finding views by their ids
     */
    class ViewHolder {
        /**
         * Post-tile views; in a selector holder these fields stay null.
         */
        TextView userName;
        TextView postTime;
        TextView postContent;
        TextView postCommentsNumber;
        TextView postCommentsLabel;
        ImageView postCommentsIcon;
        TextView postRank;
        RoundedImageView profilePhoto;
        ImageView upButton;
        ImageView downButton;
        ImageView moreButton;

        /**
         * Selector views; in a post-tile holder these fields stay null.
         */
        RadioGroup commentsTypeRadioGroup;
        RadioButton commentsMostPopularButton;
        RadioButton commentsMostRecentButton;
    }
}
