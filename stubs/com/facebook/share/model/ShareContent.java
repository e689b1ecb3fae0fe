// Stand-in for the Facebook SDK's com.facebook.share.model.ShareContent (the share service is not served here).
package com.facebook.share.model;

/**
 * Anything a ShareDialog can show.
 */
public abstract class ShareContent {
}
