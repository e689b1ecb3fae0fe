// Stand-in for the Facebook SDK's com.facebook.share.model.ShareLinkContent (the share service is not served here).
package com.facebook.share.model;

/**
 * A shared link; the app uses only the class, to ask ShareDialog.canShow.
 */
public class ShareLinkContent extends ShareContent {
}
