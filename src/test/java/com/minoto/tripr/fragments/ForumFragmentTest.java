/*
 * Hosts ForumFragment for a place id inside a bare AppCompatActivity and reads what its comment
 * list shows, row by row. A row with a user name becomes "name: comment"; a row without one is
 * read as plain text, which is how the empty-list placeholder shows up. The first test finds a
 * place's existing comment, posts a new one and expects it on top with the input box cleared. The
 * second test expects the placeholder for a place with no comments, and a toast with an unchanged
 * list when an empty comment is sent.
 */
package com.minoto.tripr.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.minoto.tripr.AppTestCase;
import com.minoto.tripr.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** A place's comments are listed newest first, and a new one is posted. */
public class ForumFragmentTest extends AppTestCase {

    private View hostForum(String placeId) {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ForumFragment forum = new ForumFragment();
        Bundle args = new Bundle();
        args.putString("placeId", placeId);
        forum.setArguments(args);
        // commitNow runs the transaction before returning, so the fragment's view exists when
        // getView is called on the next line; a plain commit would be posted and could leave that
        // view null.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, forum).commitNow();
        return forum.getView();
    }

    /** The texts of the list's rows, top to bottom. */
    private static List<String> rows(View root) {
        RecyclerView list = (RecyclerView) root.findViewById(R.id.recyclerview);
        // The list is measured and laid out by hand at 480 by 2000 pixels because only a layout
        // pass adds its row views. Without it getChildCount would give zero and no rows would be
        // read; the tall height leaves room for every row of these short lists.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = (TextView) row.findViewById(R.id.userName);
            // The placeholder row has no userName view, so the row itself is taken as the
            // TextView; comment rows combine their two text views.
            rows.add(name == null ? ((TextView) row).getText().toString()
                    : name.getText() + ": " + ((TextView) row.findViewById(R.id.userComment)).getText());
        }
        return rows;
    }

    @Test
    public void showsCommentsAndPostsANewOneOnTop() {
        signIn("fb-alice");
        View forum = hostForum("place-lisbon");
        // The place's existing comment has to be loaded before a new one is typed, so the later
        // count of two is exact.
        waitFor(() -> rows(forum).contains("Chloe: Take tram 28 early in the morning, before the crowds."));

        ((EditText) forum.findViewById(R.id.new_comment)).setText("Miradouro at sunset.");
        forum.findViewById(R.id.send_button).performClick();

        // Two rows means the existing comment plus the one just sent.
        waitFor(() -> rows(forum).size() == 2);
        // Index 0 is the top row, so the newest comment must be listed first.
        assertEquals("Alice: Miradouro at sunset.", rows(forum).get(0));
        // The box must be emptied once the comment has gone out.
        assertEquals("", ((EditText) forum.findViewById(R.id.new_comment)).getText().toString());
    }

    @Test
    public void placeWithoutCommentsShowsPlaceholderAndEmptyCommentIsRefused() {
        signIn("fb-alice");
        View forum = hostForum("place-berlin");
        // The whole list must be the single placeholder row and nothing else.
        waitFor(() -> rows(forum).equals(List.of("No comments yet")));

        // The button is pressed with the comment box left empty.
        forum.findViewById(R.id.send_button).performClick();

        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Your comment could not be sent.", ShadowToast.getTextOfLatestToast());
        // The refused send must not add a row or drop the placeholder.
        assertTrue(rows(forum).equals(List.of("No comments yet")));
    }
}
