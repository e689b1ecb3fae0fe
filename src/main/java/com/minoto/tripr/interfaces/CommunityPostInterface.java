package com.minoto.tripr.interfaces;

/**
 * Asks the host to reload either everything or a single trip's posts.
 */
public interface CommunityPostInterface {
    void refresh();
    void refresh(String tripId);
}
