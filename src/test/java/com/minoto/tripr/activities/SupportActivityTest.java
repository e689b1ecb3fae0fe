/*
 * Tests the support screen. The FAQ renders from markup to plain text. The contact button shows a
 * toast when nothing can handle a mailto intent, or otherwise starts a chooser that wraps one. The
 * test presses the button first with no mail handler, then registers one with the package manager
 * and presses again.
 */
package com.minoto.tripr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.minoto.tripr.AppTestCase;
import com.minoto.tripr.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The FAQ shows as text, and the email button mails support or says no app can. */
public class SupportActivityTest extends AppTestCase {

    @Test
    public void faqIsShownAndEmailButtonMailsSupport() {
        signIn("fb-alice");
        SupportActivity activity = Robolectric.buildActivity(SupportActivity.class).setup().get();

        String faq = ((TextView) activity.findViewById(R.id.textview_faq)).getText().toString();
        assertTrue(faq.startsWith("What is Tripr?\nTripr connects travellers"));
        // With no "<b>" left, the markup was rendered rather than shown raw.
        assertFalse(faq.contains("<b>"));

        // no email app yet: a toast, nothing started
        activity.findViewById(R.id.button_contact_us).performClick();
        assertEquals("No email app is installed.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A mail activity is registered with a SENDTO filter for the mailto scheme and the default
        // category, so the button's intent now resolves. Without the filter, the press would take
        // the toast path again.
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mailApp, filter);

        activity.findViewById(R.id.button_contact_us).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send email via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser carries the actual email intent in EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:help@support.example", email.getDataString());
        // The subject carries the signed-in user's id in brackets.
        assertEquals("Tripr Android Support [user-alice]", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
