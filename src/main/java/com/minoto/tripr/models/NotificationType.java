/*
 * Lists notification types. create matches the type string against constant names ignoring case
 * and returns unknown for anything else, null included.
 */
package com.minoto.tripr.models;

public enum NotificationType {
    newConnectionNotification,
    peopleToReviewNotification,
    tripReminderNotification,
    tickNotification,
    friendNotification,
    massNotification,
    nudgeNotification,
    postReplyNotification,
    unknown,
    none;

    /**
     * Never returns none; for example, "TICKNOTIFICATION" maps to tickNotification, while "none"
     * or "" maps to unknown.
     */
    public static NotificationType create(String type) {
        return "newConnectionNotification".equalsIgnoreCase(type) ? newConnectionNotification :
                "peopleToReviewNotification".equalsIgnoreCase(type) ? peopleToReviewNotification :
                "tripReminderNotification".equalsIgnoreCase(type) ? tripReminderNotification :
                "tickNotification".equalsIgnoreCase(type) ? tickNotification :
                "friendNotification".equalsIgnoreCase(type) ? friendNotification :
                "massNotification".equalsIgnoreCase(type) ? massNotification :
                "nudgeNotification".equalsIgnoreCase(type) ? nudgeNotification :
                "postReplyNotification".equalsIgnoreCase(type) ? postReplyNotification : unknown;
    }

}
