/*
 * Shows one trip taken from the launching intent. The screen has a toolbar with the place name and
 * either the trip dates or a home icon, a darkened header photo, and a pager of Connections, Tips
 * and Friends tabs. onCreate reads the trip, starts loading its photo into a share target, and
 * builds the toolbar and pager; when the trip extra is missing it only logs. onButtonClicked, the
 * ConnectionsFragment listener callback, stamps the loaded photo with the place name, address and
 * dates, then passes it to the Facebook share dialog or to a send intent. The progress wheel is
 * spun before a share is launched and is stopped on every resume.
 */
package com.minoto.tripr.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.fragments.ConnectionsFragment;
import com.minoto.tripr.fragments.FriendsFragment;
import com.minoto.tripr.fragments.TipsFragment;
import com.minoto.tripr.models.Trip;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class TripSpecificTileActivity extends AppCompatActivity implements View.OnClickListener, ConnectionsFragment.OnButtonClickedListener {
    public static final String TAG = TripSpecificTileActivity.class.getSimpleName();
    /**
     * Extra key under which callers put the trip; onCreate reads it with getSerializableExtra and
     * casts it, so the value must be a Trip.
     */
    public static final String INTENT_EXTRA_TRIP = "trip";

    ImageView imageOfCountryIV;
    ImageView imageOfCountryReverse;
    ImageView toDateFrame;
    ImageView fromDateFrame;
    TextView addressOfPlaceTV;
    TextView nameOfPlaceTV;
    ImageView homeIcon;
    TextView fromDayTV;
    TextView fromMonthTV;
    TextView toDayTV;
    TextView toMonthTV;
    LinearLayout tripSpecificWrapper;
    /**
     * Full-size place photo delivered to shareTarget. It stays null until that load succeeds, and
     * onButtonClicked ignores share requests while it is null.
     */
    private Bitmap sharePhoto;
    /**
     * Made fresh by each Facebook share and fed activity results in onActivityResult.
     */
    private CallbackManager callbackManager;
    private ProgressWheel wheel;
    // Picasso holds targets only weakly, so the share target is kept here while it loads.
    private Target shareTarget;

    /**
     * Trip from the intent. The helpers called after onCreate read its fields, so they run only in
     * the branch where it is non-null.
     */
    Trip trip;

    private Tracker mTracker;

    LinearLayout connectionsWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_specific_tile);

        // Obtain the shared Tracker instance.
        TriprApplication application = (TriprApplication) getApplication();
        mTracker = application.getDefaultTracker();

        wheel = (ProgressWheel) findViewById(R.id.progress_wheel_trips);
        // Spins from creation; onResume, which follows onCreate, stops it.
        wheel.spin();

        shareTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Only the reference is kept. getTripImageToShare copies it before drawing, so
                // this bitmap stays unmarked across repeated shares.
                sharePhoto = bitmap;
                Log.d("TUD-SHRDPHOTO", "downloaded");
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        trip = (Trip) getIntent().getSerializableExtra(INTENT_EXTRA_TRIP);
        if (trip == null) {
            Log.e(TAG, "no trip in intent extras");
        } else {
            // Same URL as the backdrop, but loaded without fit, crop or gradient, so the shared
            // image is the plain photo.
            TriprApplication.getPicasso().load(trip.placePhotoUrl).into(shareTarget);

            // Both helpers dereference trip, which is why they sit in this branch.
            setToolbar();
            setTabsAndPager();
        }
    }

    private void setToolbar() {
        // Setting a custom Toolbar to the app
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // setting text to the Toolbar
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(trip.placeName);

        // setting data to the Toolbar date frames
        // if this trip has no id, hide the dates and show the home icon instead
        if (trip.tripId == null) {
            findViewById(R.id.from_month).setVisibility(View.GONE);
            findViewById(R.id.from_day).setVisibility(View.GONE);
            findViewById(R.id.to_month).setVisibility(View.GONE);
            findViewById(R.id.to_day).setVisibility(View.GONE);
            // The start frame goes INVISIBLE rather than GONE, so it keeps its layout space while
            // the other date views collapse.
            findViewById(R.id.from_date_frame).setVisibility(View.INVISIBLE);
            findViewById(R.id.to_date_frame).setVisibility(View.GONE);
            findViewById(R.id.home_icon).setVisibility(View.VISIBLE);

        } else {
            ((TextView) toolbar.findViewById(R.id.from_month)).setText(trip.getStartMonth());
            ((TextView) toolbar.findViewById(R.id.from_day)).setText(trip.getStartDay());
            ((TextView) toolbar.findViewById(R.id.to_month)).setText(trip.getEndMonth());
            ((TextView) toolbar.findViewById(R.id.to_day)).setText(trip.getEndDay());
        }

        final CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        loadBackdrop();
    }

    // Loads the header image
    private void loadBackdrop() {
        final ImageView imageView = (ImageView) findViewById(R.id.backdrop);
        // fit() and centerCrop() size the photo to the backdrop view before the transformation
        // runs, so the gradients are drawn at view size.
        TriprApplication.getPicasso().load(trip.placePhotoUrl).fit().centerCrop().transform(new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                int w = source.getWidth();
                int h = source.getHeight();

                // Create bitmap and it's Canvas
                Bitmap canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(canvasBitmap);
                Shader gradientShader;

                // Draw source bitmap on canvas
                canvas.drawBitmap(source, 0, 0, null);

                // Draw gradient on canvas
                Paint paintGradient = new Paint();
                // Lower half fades from alpha 0x0D at h/2 to alpha 0xB3 at the bottom, so the
                // darkest band is at the bottom edge. Example: h = 400 runs the gradient from y
                // 200 to y 400.
                gradientShader = new LinearGradient(0, h / 2, 0, h, Color.argb(0x0D, 0x0, 0x0, 0x0), Color.argb(0xB3, 0x0, 0x0, 0x0), Shader.TileMode.CLAMP);
                paintGradient.setShader(gradientShader);
                canvas.drawRect(new RectF(0, h / 2, w, h), paintGradient);

                // Draw darken filter
                canvas.drawPaint(paintGradient);

                // Draw top Gradient
                gradientShader = new LinearGradient(0, 0, 0, h / 2, Color.argb(0xB3, 0x0, 0x0, 0x0), Color.argb(0x0D, 0x0, 0x0, 0x0), Shader.TileMode.CLAMP);
                paintGradient.setShader(gradientShader);
                canvas.drawRect(new RectF(0, 0, w, h / 2), paintGradient);

                // Draw darken filter
                canvas.drawPaint(paintGradient);

                // Recycle source bitmap
                if (canvasBitmap != source) {
                    source.recycle();
                }

                return canvasBitmap;
            }

            @Override
            public String key() {
                // Constant cache key. Picasso adds it to the request key, so the gradient result
                // is cached apart from the plain photo loaded for sharing.
                return "APPLY_BOTTOM_GRADIENT_KEY";
            }
        }).into(imageView);
    }

    private void setTabsAndPager() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        if (viewPager != null) {
            // Tab order follows the addFragment order: 0 Connections, 1 Tips, 2 Friends. The
            // bundle keys below are the names each fragment is given its data under.
            Adapter adapter = new Adapter(getSupportFragmentManager());

            ConnectionsFragment connectionsFragment = new ConnectionsFragment();
            Bundle argsConnections = new Bundle();
            argsConnections.putString("coverImage", trip.placePhotoUrl);
            argsConnections.putSerializable("tripId", trip.tripId);
            connectionsFragment.setArguments(argsConnections);
            adapter.addFragment(connectionsFragment, "Connections");

            TipsFragment tipsFragment = new TipsFragment();
            Bundle argsTips = new Bundle();
            argsTips.putString("placeId", trip.placeId);
            argsTips.putDouble("latitude", trip.latitude);
            argsTips.putDouble("longitude", trip.longitude);
            tipsFragment.setArguments(argsTips);
            adapter.addFragment(tipsFragment, "Tips");

            FriendsFragment friendsFragment = new FriendsFragment();
            Bundle argsFriends = new Bundle();
            argsFriends.putString("coverImage", trip.placePhotoUrl);
            argsFriends.putString("placeId", trip.placeId);
            friendsFragment.setArguments(argsFriends);
            adapter.addFragment(friendsFragment, "Friends");

            viewPager.setAdapter(adapter);

            // Opens on the Connections tab.
            viewPager.setCurrentItem(0);
        }
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        // Tab labels come from Adapter.getPageTitle.
        tabs.setupWithViewPager(viewPager);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mTracker.setScreenName("TripSpecificScreen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Runs after onCreate and again on return from a share screen, clearing the wheel that
        // onButtonClicked started.
        wheel.stopSpinning();
    }

    @Override
    public void onClick(View view) { }

    @Override
    public void onButtonClicked(int buttonId) {

        // Id 1 shares through the Facebook dialog and id 2 through the send intent; any other id
        // does nothing. With no photo loaded yet, nothing happens and the wheel is not started.
        switch(buttonId) {
            case 1:
                if (sharePhoto != null) {
                    shareTripOnFacebook(getTripImageToShare(sharePhoto));
                    wheel.spin();
                }
                break;
            case 2:
                if (sharePhoto != null) {
                    shareTripOnInstagram(getTripImageToShare(sharePhoto));
                    wheel.spin();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands results back to the Facebook SDK so the share dialog's callbacks can complete. The
        // manager used is the one made by the latest Facebook share.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void shareTripOnFacebook(Bitmap image) {
        // The SDK is initialised right before the dialog is built, and a new CallbackManager
        // replaces any earlier one.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        ShareDialog shareDialog = new ShareDialog(this);
        // When canShow returns false the method returns without showing anything.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(image)
                    .build();
            SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();

            shareDialog.show(content);
        }
    }

    private void shareTripOnInstagram(Bitmap image) {

        // Pads the image to a square whose side is the image width, on a white background, centred
        // vertically. Example: a 1000×600 image gives a 1000×1000 canvas with the photo drawn from
        // y = 200. A taller-than-wide image gets a negative offset, and its top and bottom are cut
        // off.
        Bitmap squareImage = Bitmap.createBitmap(image.getWidth(), image.getWidth(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(squareImage);
        canvas.drawColor(getResources().getColor(R.color.white));
        canvas.drawBitmap(image, 0, ((canvas.getHeight() - image.getHeight())/2), null);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        squareImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // The square image is written to the MediaStore, and the returned content URI string is
        // what the send intent streams.
        String path = MediaStore.Images.Media.insertImage(getContentResolver(), squareImage, "Title", null);
        Uri uri = Uri.parse(path);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
                share.putExtra(Intent.EXTRA_TEXT, "#tripr");
        // Targets the intent at one app package, so no chooser is shown and only that app can
        // receive it.
        share.setPackage("com.instagram.android");

        startActivity(share);
    }

    private Bitmap getTripImageToShare(Bitmap image) {

        // getConfig can return null for some bitmaps; ARGB_8888 is used in that case.
        Bitmap.Config bitmapConfig = image.getConfig();

        // set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }

        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        image = image.copy(bitmapConfig, true);

        // All drawing below goes onto the copy, so sharePhoto stays clean for the next share.
        Canvas canvas = new Canvas(image);
        // Same two half-height gradients as the backdrop, without the full-canvas passes, so the
        // text placed near the top and bottom has a dark band under it.
        Shader gradientShader = new LinearGradient(0, 0, 0, image.getHeight()/2, Color.argb(0xB3, 0x0, 0x0, 0x0), Color.argb(0x0D, 0x0, 0x0, 0x0), Shader.TileMode.CLAMP);
        Paint paintGradient = new Paint();
        paintGradient.setShader(gradientShader);
        canvas.drawRect(new RectF(0, 0, image.getWidth(), image.getHeight()/2), paintGradient);
        gradientShader = new LinearGradient(0, image.getHeight()/2, 0, image.getHeight(), Color.argb(0x0D, 0x0, 0x0, 0x0), Color.argb(0xB3, 0x0, 0x0, 0x0), Shader.TileMode.CLAMP);
        paintGradient.setShader(gradientShader);
        canvas.drawRect(new RectF(0, image.getHeight()/2, image.getWidth(), image.getHeight()), paintGradient);

        // Multiplier for all text sizes: 8, 14 and 16 become 24, 42 and 48 pixels. Positions below
        // are fixed pixel offsets and are not scaled.
        float scale = 3;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);

        String text;
        int startX, startY;

        paint.setTextSize((int) (8 * scale));
        // The offset dark shadow on every string keeps the white text legible over light photos.
        paint.setShadowLayer(1f, 2f, 2f, Color.DKGRAY);

        Rect bounds = new Rect();

        startX = 20;
        startY = 60;

        // Top-left block: the word "in" at x 20, the place name at x 50 on the same baseline 60,
        // and the address below it on baseline 90.
        text = "in";
        paint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, startX, startY, paint);

        text = trip.placeName;
        paint.setTextSize((int) (16 * scale));
        paint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, 50, startY, paint);

        text = trip.placeAddress;
        // Removes the place name prefix from the address. Example: placeName "Paris" and
        // placeAddress "Paris, France" draw "France". Every occurrence is removed, and an address
        // without that text is drawn whole.
        text = text.replace(trip.placeName + ", ", "");
        paint.setTextSize((int) (8 * scale));
        paint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, 50, 90, paint);


        int marginOfFromTo = 60;
        int marginOfMonthAndDate = 10;

        // Bottom-right block starts at the horizontal middle. Example: a 1000×600 image gives
        // startX 520 and startY 570.
        startX = image.getWidth()/2 + 20;
        startY = image.getHeight() - 30;

        text = "from";
        paint.setTextSize((int) (8 * scale));
        paint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, startX, startY, paint);

        int dateFrameSize = 90;
        Bitmap dateFrame = BitmapFactory.decodeResource(getResources(), R.drawable.date_frame);
        // The frame resource is scaled to 90×90 and reused for both dates. Its top sits 78 pixels
        // above the baseline, so with startY 570 it spans y 492 to 582.
        dateFrame = Bitmap.createScaledBitmap(dateFrame, dateFrameSize, dateFrameSize, false);
        canvas.drawBitmap(dateFrame,startX + marginOfFromTo , startY - 78, null);

        text = trip.getStartMonth();
        paint.setTextSize((int) (8 * scale));
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Centres the month in the frame: x = startX + 60 - 1 + 45 - textWidth/2, and y = startY -
        // 90 + 10 + 25. Example: startX 520 and a 40-pixel-wide month give x 604 and y 515.
        canvas.drawText(text, startX + marginOfFromTo - 1 + dateFrame.getWidth()/2 - bounds.width()/2,  startY - dateFrame.getHeight() + marginOfMonthAndDate + 25, paint);

        text = trip.getStartDay();
        paint.setTextSize((int) (14 * scale));
        paint.getTextBounds(text, 0, text.length(), bounds);
        // The day number uses the same horizontal centring and sits on the block's baseline.
        canvas.drawText(text, startX + marginOfFromTo - 1 + dateFrame.getWidth()/2 - bounds.width()/2, startY, paint);

        // Moves past the first frame plus 10 pixels. Example: 520 + 60 + 90 + 10 = 680.
        startX = startX + marginOfFromTo + dateFrame.getWidth() + 10;
        text = "to";
        paint.setTextSize((int)(8 * scale));
        paint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, startX, startY, paint);

        // The second frame uses half the margin, 30 pixels after "to", so with startX 680 it
        // starts at 710.
        canvas.drawBitmap(dateFrame, startX + marginOfFromTo/2, startY - 78, null);

        text = trip.getEndMonth();
        paint.setTextSize((int) (8 * scale));
        paint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, startX + marginOfFromTo/2 - 1 + dateFrame.getWidth()/2 - bounds.width()/2,  startY - dateFrame.getHeight() + marginOfMonthAndDate + 25, paint);

        text = trip.getEndDay();
        paint.setTextSize((int) (14 * scale));
        paint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, startX + marginOfFromTo/2 - 1 + dateFrame.getWidth()/2 - bounds.width()/2, startY, paint);

        // Returns the marked copy; the bitmap passed in is left as it was.
        return image;
    }


    // view pager set up
    static class Adapter extends FragmentPagerAdapter {
        /**
         * Parallel lists: index i holds a fragment and its tab title. They stay aligned because
         * addFragment appends to both.
         */
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            // The count follows the number of addFragment calls, three in setTabsAndPager.
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }
    }
}
