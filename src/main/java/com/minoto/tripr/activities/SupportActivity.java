/*
 * Shows the support screen: an FAQ rendered from an HTML string resource and a contact button that
 * opens an email app. The email goes to the support address with the backend user id in its
 * subject. A chooser is shown only if some app can handle the mailto intent; otherwise a toast
 * tells the user no email app was found. Each resume reports a screen view to analytics.
 */
package com.minoto.tripr.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.TriprApplication;

public class SupportActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String TAG = SupportActivity.class.getSimpleName();
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        TriprApplication application = (TriprApplication) getApplication();
        mTracker = application.getDefaultTracker();
        setToolbar();

        TextView faqsTV = (TextView) findViewById(R.id.textview_faq);
        // Html.fromHtml turns the markup in the faq_html string into styled text for the TextView.
        faqsTV.setText(Html.fromHtml(getString(R.string.faq_html)));

        // go to email client when email button clicked
        Button contactUsBtn = (Button) findViewById(R.id.button_contact_us);
        contactUsBtn.setOnClickListener(this);
    }

    // out with the old toolbar, in with the new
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

        TextView toolbarTitleTV = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        toolbarTitleTV.setText(R.string.activity_support);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTracker.setScreenName("SupportScreen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_contact_us:
                // ACTION_SENDTO with a mailto URI is handled only by email apps, unlike a generic
                // send.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:help@support.example"));
                // The user id in brackets in the subject ties each support email to an account.
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Tripr Android Support [" +
                        TriprApplication.getBackend().getUserId() + "]");
                // post a toast if no email clients found
                if (emailIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string
                            .text_send_email_via)));
                } else {
                    Toast.makeText(getApplicationContext(), R.string.toast_no_email_app,
                            Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }
}
