/*
 * Lets the signed-in user edit their profile: a bio, up to four photos shown in a grid, and a set
 * of toggleable tags, which are then saved through the backend. The grid is driven by photoUrls, a
 * list of photo URLs that may end in one of two sentinel strings: an add slot or an upload
 * progress bar. Every add, upload and delete path keeps that tail consistent before calling
 * notifyDataSetChanged. Photos come from an album picker, the camera or the gallery; camera and
 * gallery images are uploaded first, and only their remote URL joins the grid. Saving from the
 * toolbar menu checks connectivity and that at least one photo remains, then flattens bio, photo
 * URLs and selected tags into string parameters.
 */
package com.minoto.tripr.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.minoto.tripr.R;
import com.minoto.tripr.adapters.PhotoAdapter;
import com.minoto.tripr.controllers.Backend;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.models.CurrentUser;
import com.minoto.tripr.models.Profile;
import com.minoto.tripr.ui.ExpandableHeightGridView;
import com.minoto.tripr.utilities.SyncFacebook;
import com.minoto.tripr.utilities.TakePhotoHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import me.drakeet.materialdialog.MaterialDialog;

/**
 * Screen for editing the current user's profile; onCreate needs a current user from the backend,
 * otherwise the activity finishes at once.
 */
public class EditProfileActivity extends AppCompatActivity implements View.OnClickListener {

    static final String TAG = EditProfileActivity.class.getSimpleName();
    /**
     * Grid entry that renders as the add-photo cell; it is kept only as the last element, and only
     * while fewer than NUMBER_OF_PHOTOS_LIMIT real photos are listed.
     */
    public static final String ADD_PHOTO_PLACEHOLDER = "insert_new_picture";
    /**
     * Grid entry shown in place of the add slot while a camera or gallery image uploads; it is
     * replaced by the remote URL on success or by the add slot on failure.
     */
    public static final String ADD_PHOTO_PLACEHOLDER_PROGRESS_BAR = "insert_progress_bar";
    /**
     * Maximum number of real photos; when the list holds this many, no add slot is appended.
     */
    static final int NUMBER_OF_PHOTOS_LIMIT = 4;
    /**
     * Request code for the album picker, matched in onActivityResult.
     */
    static final int PICK_PHOTO_REQUEST = 1;
    /**
     * Shared by the delete-confirmation dialog and the missing-photo warning on save; each click
     * handler dismisses whichever of the two was shown last.
     */
    MaterialDialog dialogToDelete;
    /**
     * First photo the user had when the screen opened; if non-null, it is put back into the grid
     * when a save is attempted with no photos left.
     */
    private String profilePictureUrl;

    private ProgressDialog progressDialog;
    private Button syncFacebookButton;
    private LinearLayout tagsLayout;
    private EditText bioContents;
    private ProgressBar progressBar;

    ExpandableHeightGridView gridView;
    /**
     * Backing list of the grid, shared with photoAdapter; every change to it is followed by
     * notifyDataSetChanged so the grid redraws.
     */
    ArrayList<String> photoUrls;
    PhotoAdapter photoAdapter;

    /**
     * Bio text as last read from the edit box by updateProfile.
     */
    String mBio;
    private Tracker mTracker;
    //related to taking photo from camera
    private Uri mImageUri;
    /**
     * Path of the file the camera app writes into; it is set before launching the camera and read
     * back when its result arrives, because that result carries no image data.
     */
    private String mPhotoPath;
    /**
     * False while an update request is in flight, so a second tap on save is ignored until the
     * callback re-enables it.
     */
    private boolean saveButtonEnabled = true;
    /**
     * Maps tag name to selected flag; after populateTags runs it refers to the same map object as
     * currentUser.tags, so toggles change that map too.
     */
    private Map<String, Boolean> tags = new HashMap<>();
    private CurrentUser currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        currentUser = TriprApplication.getBackend().getCurrentUser();

        // Defensive programming: prevent crash if user is null
        if (currentUser == null) {
            Log.e("EditProfileAct.onCreate", "current user is null");
            finish();
        } else {

            TriprApplication application = (TriprApplication) getApplication();
            mTracker = application.getDefaultTracker();

            setToolbar();

            // A profile with no photos starts with just the add slot, so the grid always has a
            // cell to tap.
            photoUrls = new ArrayList<>();
            photoUrls.add(ADD_PHOTO_PLACEHOLDER);

            gridView = (ExpandableHeightGridView) findViewById(R.id.gridview);
            gridView.setExpanded(true);
            photoAdapter = new PhotoAdapter(EditProfileActivity.this, photoUrls);
            gridView.setAdapter(photoAdapter);
            // Item buttons: tapping the add slot opens the source picker, and tapping any other
            // entry asks to delete it.
            photoAdapter.setItemButtonClickListener((adapterView, view, position, id) -> {
                if (photoUrls.get(position).equals(ADD_PHOTO_PLACEHOLDER)) {
                    promptAddPicture();
                } else {
                    dialogToDelete = new MaterialDialog(this)
                            .setTitle(R.string.dialog_delete_image)
                            .setMessage(R.string.dialog_progress_delete_image)
                            .setPositiveButton(R.string.action_delete, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialogToDelete.dismiss();
                                    // Deleting an in-progress upload inserts an add slot right
                                    // after it, so removing the progress bar leaves the add slot
                                    // in its place.
                                    if (photoUrls.get(position).equals(ADD_PHOTO_PLACEHOLDER_PROGRESS_BAR)) {
                                        photoUrls.add(position + 1, ADD_PHOTO_PLACEHOLDER);
                                    }
                                    // A full grid of four real photos has no add slot, so one is
                                    // appended before the removal. Example: deleting position 1
                                    // from [a, b, c, d] gives [a, b, c, d, ADD], then [a, c, d,
                                    // ADD].
                                    if (photoUrls.size() == NUMBER_OF_PHOTOS_LIMIT && !photoUrls.get(NUMBER_OF_PHOTOS_LIMIT - 1).equals(ADD_PHOTO_PLACEHOLDER)) {
                                        photoUrls.add(ADD_PHOTO_PLACEHOLDER);
                                    }
                                    // Removal runs last; the inserts above only touch later
                                    // indices, so position still points at the tapped entry.
                                    photoUrls.remove(position);
                                    photoAdapter.notifyDataSetChanged();

                                }
                            }).setNegativeButton(R.string.action_cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialogToDelete.dismiss();
                                }
                            });
                    dialogToDelete.show();
                }
            });
            // Tapping a cell itself: the add slot opens the picker, and any other entry opens the
            // gallery viewer with just that one URL.
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v,
                                        int position, long id) {
                    if (photoUrls.get(position).equals(ADD_PHOTO_PLACEHOLDER)) {
                        promptAddPicture();
                    } else {
                        Intent intent = new Intent(getApplicationContext(), GalleryViewPagerActivity.class);
                        intent.putExtra("photoURLs", new ArrayList<String>(Arrays.asList(photoUrls.get(position))));
                        startActivity(intent);
                    }
                }
            });

            bioContents = (EditText) findViewById(R.id.edittext_edit_profile_bio);
            bioContents.setLongClickable(false);
            String bio = currentUser.bio;
            if (bio != null) {
                // The stored bio holds a backslash followed by n or r where line breaks were;
                // these pairs are turned back into real line breaks for editing.
                bio = bio.replace("\\n", "\n").replace("\\r", "\r");
                bioContents.setText(bio);
            }

            // Stored photos replace the lone add slot, and an add slot is appended only if there
            // is room. Three stored photos give [p1, p2, p3, ADD], while four give no add slot.
            if (currentUser.photos != null && currentUser.photos.size() > 0) {
                photoUrls.clear();
                photoUrls.addAll(currentUser.photos);
                if (!photoUrls.isEmpty()) {
                    profilePictureUrl = photoUrls.get(0);
                }
                if (photoUrls.size() < NUMBER_OF_PHOTOS_LIMIT) {
                    photoUrls.add(ADD_PHOTO_PLACEHOLDER);
                }
                photoAdapter.notifyDataSetChanged();
            }

            tagsLayout = (LinearLayout) findViewById(R.id.tags_wrapper);

            // Without loaded tags the section is hidden and the profile is fetched; on success
            // populateTags reads currentUser.tags, and on failure the section stays hidden.
            if (currentUser.hasTags()) {
                Log.d("TUD-TRY", "tags: " + currentUser.tags);
                populateTags();
            } else {
                tagsLayout.setVisibility(View.GONE);
                TriprApplication.getBackend().getProfile((success, profile, error) -> {
                    if (success) {
                        populateTags();
                        tagsLayout.setVisibility(View.VISIBLE);
                    }
                });
            }

            syncFacebookButton = (Button) findViewById(R.id.button_sync_facebook);
            syncFacebookButton.setOnClickListener(v -> SyncFacebook.requestPermissions(this, syncFacebookButton));
        }
    }

    /**
     * Offers three image sources, and each choice uses a request code that onActivityResult
     * handles: 0 is the album picker, 1 the camera (12432) and 2 the gallery (12312). The prompt
     * is only opened from the add slot, which is the last grid entry, so the result handlers treat
     * the last entry as the slot to replace.
     */
    private void promptAddPicture() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select picture:");
        CharSequence[] items = new CharSequence[]{"From Facebook", "Take photo", "Browse gallery"};

        builder.setItems(items, (dialog, which) -> {
            switch (which) {
                case 0:
                    Intent mIntent = new Intent(EditProfileActivity.this, AlbumSelectorActivity.class);
                    // This request code must match the PICK_PHOTO_REQUEST case in
                    // onActivityResult.
                    startActivityForResult(mIntent, PICK_PHOTO_REQUEST);
                    break;
                case 1:
                    // camera
                    if (TakePhotoHelper.isFeatureAvailable(EditProfileActivity.this, PackageManager.FEATURE_CAMERA)) {
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Ensure that there's a camera activity to handle the intent
                        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                            // Create the File where the photo should go
                            File photoFile = null;
                            // Each break here leaves the switch, so when no file can be created
                            // the camera is not launched and no message is shown.
                            try {
                                photoFile = TakePhotoHelper.createImageFile();
                                if (photoFile != null) {
                                    mPhotoPath = photoFile.getAbsolutePath();
                                } else {
                                    break;
                                }
                            } catch (IOException exception) {
                                // Error occurred while creating the File
                                break;
                            }
                            // Continue only if the File was successfully created
                            if (photoFile != null) {
                                // The camera app writes the full image to this file instead of
                                // returning it in the result intent.
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                        Uri.fromFile(photoFile));
                                startActivityForResult(takePictureIntent, 12432);
                            }
                        }
                    } else {
                        // Shown when the device reports no camera feature.
                        Snackbar.make(findViewById(R.id.main_layout), "no permission", Snackbar.LENGTH_LONG).show();
                    }
                    break;
                case 2:
                    // get gallery
                    Intent galleryIntent = new Intent(
                            Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(galleryIntent, 12312);
                    break;
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Installs the toolbar as the action bar; the back arrow leaves through onBackPressed without
     * calling updateProfile.
     */
    private void setToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back); // Back button
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        mTitle.setText(R.string.toolbar_edit_profile);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports a screen view to Google Analytics each time the screen comes to the foreground.
        mTracker.setScreenName("EditProfileScreen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case PICK_PHOTO_REQUEST:
                if (resultCode == RESULT_OK) {
                    // The album picker returns a URL the grid can show directly, so it goes in
                    // without an upload.
                    addPhotoToGrid(data.getStringExtra("photoUrl"));
                }
                break;
            case 12432:
                if (resultCode == RESULT_OK) {
                    // The add slot at the end is swapped for the progress bar while the photo
                    // uploads.
                    photoUrls.remove(photoUrls.size() - 1);
                    photoUrls.add(ADD_PHOTO_PLACEHOLDER_PROGRESS_BAR);
                    photoAdapter.notifyDataSetChanged();
                    // Makes the captured file visible in the device gallery before the upload
                    // starts.
                    TakePhotoHelper.galleryAddPic(this, mPhotoPath);
                    TriprApplication.getBackend().uploadPicture(mPhotoPath,
                            (success, remoteFilePath, error) -> {
                                if (!success) {
                                    // On failure the progress bar at the end becomes the add slot
                                    // again.
                                    photoUrls.remove(photoUrls.size() - 1);
                                    photoUrls.add(ADD_PHOTO_PLACEHOLDER);
                                    photoAdapter.notifyDataSetChanged();
                                    Snackbar.make(findViewById(R.id.main_layout), "try again", Snackbar.LENGTH_LONG).show();
                                    Log.e("uploadPicture", error.description);
                                } else {
                                    // On success addPhotoToGrid replaces the progress bar with the
                                    // remote URL.
                                    addPhotoToGrid(remoteFilePath);
                                }
                            });
                }
                break;
            case 12312:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        photoUrls.remove(photoUrls.size() - 1);
                        photoUrls.add(ADD_PHOTO_PLACEHOLDER_PROGRESS_BAR);
                        photoAdapter.notifyDataSetChanged();
                        Uri selectedImage = data.getData();
                        // The content URI from the gallery is resolved to a file path for
                        // uploading; from there the flow matches the camera branch.
                        TriprApplication.getBackend().uploadPicture(TakePhotoHelper.getRealPathFromURI(this, selectedImage),
                                (success, url, error) -> {
                                    if (!success) {
                                        photoUrls.remove(photoUrls.size() - 1);
                                        photoUrls.add(ADD_PHOTO_PLACEHOLDER);
                                        photoAdapter.notifyDataSetChanged();
                                        Snackbar.make(findViewById(R.id.main_layout), "try again", Snackbar.LENGTH_LONG).show();
                                        Log.e("uploadPicture", error.description);
                                    } else {
                                        addPhotoToGrid(url);
                                    }
                                });
                    }
                }
                break;
        }
    }

    /**
     * Replaces the last entry (add slot or progress bar) with url and re-appends an add slot while
     * there is room. Example: [a, b, ADD] becomes [a, b, url, ADD], but [a, b, c, ADD] becomes [a,
     * b, c, url] with no add slot, since the limit of four is reached.
     */
    private void addPhotoToGrid(String url) {
        photoUrls.remove(photoUrls.size() - 1);
        photoUrls.add(url);
        if (photoUrls.size() < NUMBER_OF_PHOTOS_LIMIT) {
            photoUrls.add(ADD_PHOTO_PLACEHOLDER);
        }
        photoAdapter.notifyDataSetChanged();
    }


    /**
     * Rebuilds the tag section as rows of tappable text views, wrapping greedily by measured width
     * so each row fits within the display width less twice the tags icon width.
     */
    private void populateTags() {

        tags = currentUser.tags;
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        tagsLayout.removeAllViews();
        ImageView icon = (ImageView) findViewById(R.id.icon_tags);
        // measure(0, 0) measures with an unspecified spec, which gives the icon's natural width
        // even before layout has run.
        icon.measure(0, 0);
        int maxWidth = size.x - (icon.getMeasuredWidth() * 2);
        Log.d("TUD-TAGS", "maxWidth: " + maxWidth);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout newLinearLayout = new LinearLayout(this);
        newLinearLayout.setLayoutParams(params);
        newLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

        int currentWidth = 0;
        ArrayList<String> tagNames = new ArrayList<>();
        // Names are copied from the key set, so tags appear in whatever order that set yields.
        tagNames.addAll(tags.keySet());

        for (final String tagName : tagNames) {

            final TextView tagTV = new TextView(this);
            tagTV.setText(tagName);
            tagTV.setTextSize(16);
            tagTV.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_background));
            tagTV.setTextColor(getResources().getColorStateList(R.color.tag_text_color));

            // Selected tags start in the selected state, which the background drawable and text
            // color state list can use to draw them differently.
            if (tags.get(tagName))
                tagTV.setSelected(true);

            tagTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips both the flag in the shared map and the view's selected
                    // state, so updateProfile sees the current choices.
                    if (tags.get(tagName)) {
                        tags.remove(tagName);
                        tags.put(tagName, false);
                        v.setSelected(false);
                    } else {
                        tags.remove(tagName);
                        tags.put(tagName, true);
                        v.setSelected(true);
                    }
                }
            });

            // Padding is set before measuring so that it counts toward the row width.
            tagTV.setPadding(12, 2, 27, 2);

            tagTV.measure(0, 0);
            // Running width of the current row, including this tag.
            currentWidth = currentWidth + tagTV.getMeasuredWidth();

            // wrap onto a new row once the tags no longer fit
            if (currentWidth <= maxWidth) {
                newLinearLayout.addView(tagTV);
            } else {
                // On overflow the full row is committed, and a new row with top spacing starts
                // with this tag at its width. Example with maxWidth 600 and tags 250, 250, 200:
                // the third tag brings the total to 700, so it opens a second row at width 200. A
                // first tag wider than maxWidth commits an empty row before it.
                tagsLayout.addView(newLinearLayout);
                newLinearLayout = new LinearLayout(this);
                newLinearLayout.setLayoutParams(params);
                newLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                newLinearLayout.setPadding(0, 15, 0, 0);
                newLinearLayout.addView(tagTV);
                currentWidth = tagTV.getMeasuredWidth();
            }
        }
        // The last row is added only if it holds a tag; with no tags nothing is added.
        if (currentWidth != 0)
            tagsLayout.addView(newLinearLayout);
    }

    /**
     * Shows a blocking progress dialog, builds the string parameters and sends them. On success
     * the activity closes; on failure the dialog is dismissed, a connection message is shown and
     * save is re-enabled.
     */
    private void updateProfile() {
        progressDialog = ProgressDialog.show(EditProfileActivity.this, getResources().getString(R.string.toolbar_edit_profile),
                getResources().getString(R.string.dialog_progress_update_profile), true);
        saveButtonEnabled = false;

        HashMap<String, String> params = new HashMap<>();
        mBio = bioContents.getText().toString();
        // Line breaks in the bio are sent as "%0a".
        String newlineBio = mBio.replace("\n", "%0a");

        // The add slot and the upload progress bar are sentinels and must not be sent as photo
        // URLs. They are stripped from a copy, so the grid keeps its slot if the save fails.
        ArrayList<String> savedPhotoUrls = new ArrayList<>(photoUrls);
        // Only the last entry can be a sentinel; the save menu calls this method only when the
        // grid holds more than one entry, so the list is not empty here.
        String lastSlot = savedPhotoUrls.get(savedPhotoUrls.size() - 1);
        if (lastSlot.equals(ADD_PHOTO_PLACEHOLDER) || lastSlot.equals(ADD_PHOTO_PLACEHOLDER_PROGRESS_BAR)) {
            savedPhotoUrls.remove(savedPhotoUrls.size() - 1);
        }

        String mPhotoUrls = convertToString(savedPhotoUrls);

        params.put("bio", newlineBio);
        params.put("photoUrls", mPhotoUrls);

        // Each selected name is appended with a leading comma, and the first comma is dropped.
        // Selecting beach and food gives ",beach,food", then "beach,food"; with none selected the
        // result is "".
        String tagsString = new String();
        ArrayList<String> tagNames = new ArrayList<>();
        tagNames.addAll(tags.keySet());

        for (String tagName : tagNames) {
            if (tags.get(tagName))
                tagsString += "," + tagName;
        }

        if (!tagsString.isEmpty())
            tagsString = tagsString.substring(1);
        params.put("tags", tagsString);

        Log.d("TUD", "TUDUD");


        TriprApplication.getBackend().updateProfile(params, (success, error) -> {
            if (!success) {
                Log.e("updateProfile", "error updating profile: " + error);
                progressDialog.dismiss();
                Snackbar.make(findViewById(R.id.scrollView), R.string.toast_check_connection, Snackbar.LENGTH_LONG).show();
                saveButtonEnabled = true;
                return;
            }
            Log.d("updateProfile", "updated profile successfully");
            progressDialog.dismiss();
            saveButtonEnabled = true;
            EditProfileActivity.this.finish();
        });

    }

    /**
     * Joins with commas by appending a comma after each item and cutting the last one, so ["a",
     * "b"] gives "a,b," and then "a,b". An empty list returns "" before setLength could go below
     * zero.
     */
    private static String convertToString(ArrayList<String> args) {
        String s;
        if (args.isEmpty()) {
            s = "";
        } else {
            StringBuilder b = new StringBuilder();
            for (String i : args) {
                b.append(i).append(",");
            }
            b.setLength(b.length() - 1);
            s = b.toString();
        }
        return s;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_editprofile, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.action_saveProfile:
                if (saveButtonEnabled) {
                    if (isNetworkAvailable()) {
                        //user should have at least one photo
                        if (photoUrls.size() == 1) {
                            dialogToDelete = new MaterialDialog(this)
                                    .setTitle(R.string.dialog_delete_image)
                                    .setMessage(R.string.dialog_image_warning)
                                    .setPositiveButton(R.string.action_okay, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialogToDelete.dismiss();
                                        }
                                    });
                            dialogToDelete.show();
                            // A user who had no stored photo has none to put back.
                            if (profilePictureUrl != null) {
                                photoUrls.add(0, profilePictureUrl);
                                photoAdapter.notifyDataSetChanged();
                            }
                        } else {
                            updateProfile();
                        }
                    } else {
                        Snackbar.make(findViewById(R.id.scrollView), R.string.toast_check_connection, Snackbar.LENGTH_LONG).show();
                    }
                    result = true;
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;

    }

    /**
     * True only when there is an active network that reports itself connected; no active network
     * counts as offline.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
