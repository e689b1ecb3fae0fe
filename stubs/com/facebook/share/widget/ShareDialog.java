// Stand-in for the Facebook SDK's com.facebook.share.widget.ShareDialog (the share service is not served here).
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shares nothing outward: each shown content is kept, in order, for the process to read back.
 */
public class ShareDialog {

    private static final String TAG = "ShareDialog";

    private static final List<ShareContent> shared = new ArrayList<>();

    public ShareDialog(Activity activity) {
    }

    /**
     * Every kind of content can be shown.
     */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return true;
    }

    /**
     * Keeps the content as shared.
     */
    public void show(ShareContent content) {
        synchronized (shared) {
            shared.add(content);
        }
        Log.d(TAG, "shared " + content);
    }

    /**
     * Everything shown so far, oldest first.
     */
    public static List<ShareContent> getSharedContents() {
        synchronized (shared) {
            return Collections.unmodifiableList(new ArrayList<>(shared));
        }
    }
}
