package com.minoto.tripr.activities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.Backend;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.models.CurrentUser;
import com.minoto.tripr.models.Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through photos full screen. The photos come from the "photoURLs" extra, or, with a
 * "userId" extra, from that user's profile: the stored one for the current user, the backend's
 * for anyone else.
 */
public class GalleryViewPagerActivity extends AppCompatActivity {

    public static final String TAG = GalleryViewPagerActivity.class.getSimpleName();
    public static final String SCREEN_NAME = "GalleryScreen";
    public static final String INTENT_EXTRA_PHOTO_URLS = "photoURLs";
    public static final String INTENT_EXTRA_USER_ID = "userId";

    private Tracker mTracker;
    private ViewPager viewPager;
    private GalleryPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_view_pager);
        setToolbar();

        mTracker = ((TriprApplication) getApplication()).getDefaultTracker();

        viewPager = (ViewPager) findViewById(R.id.gallery_view_pager);
        pagerAdapter = new GalleryPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        ArrayList<String> photoUrls = getIntent().getStringArrayListExtra(INTENT_EXTRA_PHOTO_URLS);
        String userId = getIntent().getStringExtra(INTENT_EXTRA_USER_ID);
        if (photoUrls != null) {
            pagerAdapter.setPhotoUrls(photoUrls);
        } else if (userId != null) {
            loadPhotosOfUser(userId);
        }
    }

    private void setToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "Setting screen name: " + SCREEN_NAME);
        mTracker.setScreenName(SCREEN_NAME);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Shows the current user's stored photos, or fetches another user's profile for theirs.
     */
    private void loadPhotosOfUser(String userId) {
        Backend backend = TriprApplication.getBackend();
        CurrentUser currentUser = backend.getCurrentUser();
        if (currentUser != null && userId.equals(currentUser.userId)) {
            pagerAdapter.setPhotoUrls(currentUser.photos);
            return;
        }
        backend.getProfile(userId, new Backend.GetProfileCallback() {
            @Override
            public void done(boolean success, Profile profile, String error) {
                if (isFinishing()) {
                    return;
                }
                if (!success) {
                    Log.e(TAG, "could not load the profile photos: " + error);
                    Toast.makeText(getApplicationContext(), R.string.gallery_load_error, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                pagerAdapter.setPhotoUrls(profile.photoUrls);
            }
        });
    }

    /**
     * One page per photo URL, each an ImageView filled by Picasso.
     */
    private class GalleryPagerAdapter extends PagerAdapter {

        private List<String> photoUrls = new ArrayList<>();

        void setPhotoUrls(List<String> photoUrls) {
            this.photoUrls = photoUrls == null ? new ArrayList<String>() : photoUrls;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return photoUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(GalleryViewPagerActivity.this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            TriprApplication.getPicasso().load(photoUrls.get(position)).into(imageView);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            TriprApplication.getPicasso().cancelRequest((ImageView) object);
            container.removeView((View) object);
        }
    }
}
