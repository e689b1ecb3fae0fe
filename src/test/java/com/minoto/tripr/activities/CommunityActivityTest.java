package com.minoto.tripr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minoto.tripr.AppTestCase;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.models.Post;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The community feed, votes, writing, deleting and reporting posts, a post's thread. */
public class CommunityActivityTest extends AppTestCase {

    private Activity open() {
        signIn("fb-alice");
        return Robolectric.buildActivity(CommunityActivity.class).setup().get();
    }

    /** The bodies of the list's post rows, top to bottom (laid out first). */
    static List<String> bodies(ListView list) {
        // A ListView creates child rows only when it is laid out, so it is measured and laid out
        // at a fixed 480 by 4000 pixels before its children are read; the tall area lets more rows
        // get views.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> bodies = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView body = (TextView) list.getChildAt(i).findViewById(R.id.comment_content);
            // Children without a comment_content view are skipped, so positions in the returned
            // list can differ from child indexes.
            if (body != null) bodies.add(body.getText().toString());
        }
        return bodies;
    }

    static View row(ListView list, String body) {
        // i is the body's position among post rows only, and the loop counts it down on each child
        // that has a body. For example, with a bodiless child first and the body at position 1,
        // child 1 takes i from 1 to 0 and child 2 is returned. An unknown body gives -1, which
        // never reaches 0, so the AssertionError is thrown.
        int i = bodies(list).indexOf(body);
        for (int c = 0; c < list.getChildCount(); c++) {
            if (list.getChildAt(c).findViewById(R.id.comment_content) != null && i-- == 0) return list.getChildAt(c);
        }
        throw new AssertionError("no row " + body);
    }

    static View withText(View v, String text) {
        // contentEquals compares against the CharSequence without converting it, and the first
        // match in depth-first order wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types into the open new-post dialog and presses its button. */
    static void writeInDialog(String text, String button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.post_body)).setText(text);
        // The button is found by its visible label, so callers pass the dialog's text, such as
        // "Post" or "Comment".
        withText(root, button).performClick();
    }

    private static Post serverPost(String postId) {
        AtomicReference<List<Post>> posts = new AtomicReference<>();
        // The posts are fetched in "mostRecent" order, and the looper is run until the callback
        // has set the list; null is returned when no post has the id.
        TriprApplication.getBackend().getPosts("mostRecent", (ok, list, error) -> posts.set(list));
        waitFor(() -> posts.get() != null);
        return posts.get().stream().filter(p -> p.getPostId().equals(postId)).findFirst().orElse(null);
    }

    @Test
    public void feedSortsWritesAndDeletesOwnPost() {
        Activity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.community_posts_list_view);
        // Under the default sort the bundled data puts the Lisbon post above the Barcelona one,
        // and the most-recent sort, chosen from the radio in the list's first child, is expected
        // to reverse that.
        waitFor(() -> bodies(list).equals(List.of("Where is the best pastel de nata in Lisbon?",
                "Anyone going to Barcelona Sound Festival?")));

        list.getChildAt(0).findViewById(R.id.radio_most_recent).performClick();
        waitFor(() -> bodies(list).get(0).equals("Anyone going to Barcelona Sound Festival?"));

        activity.findViewById(R.id.add_post_button).performClick();
        writeInDialog("Tips for Paris in November?", "Post");
        waitFor(() -> bodies(list).get(0).equals("Tips for Paris in November?"));
        // The new post is the user's own, so its up arrow is expected to have no click listener at
        // all.
        assertFalse(row(list, "Tips for Paris in November?").findViewById(R.id.up_icon).hasOnClickListeners());

        // Item 0 of this post's menu is expected to delete it; in the reporting test the same
        // position on another user's post is expected to report it.
        row(list, "Tips for Paris in November?").findViewById(R.id.more_icon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        waitFor(() -> !bodies(list).contains("Tips for Paris in November?"));
        assertEquals(2, bodies(list).size());
    }

    @Test
    public void votesOnOthersPostsOnlyAndEmptyPostIsRefused() {
        Activity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.community_posts_list_view);
        waitFor(() -> bodies(list).size() == 2);
        String dans = "Anyone going to Barcelona Sound Festival?";
        // The Barcelona post starts at -1. One up vote shows 0 at once, before the server answers,
        // and the server's own vote and count are checked separately.
        assertEquals("-1", ((TextView) row(list, dans).findViewById(R.id.rank_number)).getText().toString());

        row(list, dans).findViewById(R.id.up_icon).performClick();
        assertEquals("0", ((TextView) row(list, dans).findViewById(R.id.rank_number)).getText().toString());
        waitFor(() -> "up".equals(serverPost("post-3").getUserVote()));
        assertEquals("0", serverPost("post-3").getVotes());

        // A second up click on the same post withdraws the vote, so the server's vote goes back to
        // "none" and the row shows -1 again.
        row(list, dans).findViewById(R.id.up_icon).performClick();
        waitFor(() -> "none".equals(serverPost("post-3").getUserVote()));
        assertEquals("-1", ((TextView) row(list, dans).findViewById(R.id.rank_number)).getText().toString());

        activity.findViewById(R.id.add_post_button).performClick();
        writeInDialog("", "Post");
        // An empty body is expected to be refused: the test waits for "Sorry, try again" anywhere
        // in the activity's view tree, and no row may be added.
        waitFor(() -> withText(activity.getWindow().getDecorView(), "Sorry, try again") != null);
        assertEquals(2, bodies(list).size());
    }

    @Test
    public void reportingAnotherUsersPostMailsSupport() {
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:report@travelapp.example"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "Compose";
        // A mail app is registered for this mailto intent so the report has an app to resolve to.
        // The report is expected to start a chooser whose EXTRA_INTENT holds the mail.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        Activity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.community_posts_list_view);
        waitFor(() -> bodies(list).size() == 2);

        row(list, "Anyone going to Barcelona Sound Festival?").findViewById(R.id.more_icon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent report = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject names the reported post's author first and the reporting user second.
        assertEquals("Tripr Android Report User [user-dan] by [user-alice]", report.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void postThreadShowsCommentsAndTakesANewOne() {
        Activity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.community_posts_list_view);
        waitFor(() -> bodies(list).size() == 2);
        row(list, "Where is the best pastel de nata in Lisbon?").findViewById(R.id.comment_number).performClick();
        Intent thread = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), thread.getComponent().getClassName());

        Activity post = Robolectric.buildActivity(PostActivity.class, thread).setup().get();
        ListView comments = (ListView) post.findViewById(R.id.comments_list_view);
        // The thread list shows the post's own body first, then its comments, using the same row
        // layout as the feed.
        waitFor(() -> bodies(comments).equals(List.of("Where is the best pastel de nata in Lisbon?",
                "Manteigaria in Chiado, no contest.")));

        post.findViewById(R.id.add_comment_button).performClick();
        // a hash sign and an ampersand reach the server as typed
        writeInDialog("Thanks! Tram #28 & coffee there tomorrow.", "Comment");
        waitFor(() -> bodies(comments).size() == 3);
        assertTrue(bodies(comments).contains("Thanks! Tram #28 & coffee there tomorrow."));
        // One comment in the bundled data plus the new one is expected to give a server count of
        // "2", held as a string.
        assertEquals("2", serverPost("post-1").getNumberOfComments());
    }
}
