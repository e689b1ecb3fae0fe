package com.minoto.tripr.interfaces;

/**
 * Asks the host to reload its posts, with the current sort or with a new sort type.
 */
public interface CommunityPostInterface {
    void refresh();
    void refresh(String type);
}
