/*
 * Holds one process-wide count of pending notifications in a static field, with a plain getter and
 * setter.
 */
package com.selsavel.ess;

public class NotificationCount {
    private static int pendingNotificationsCount;

    public static int getPendingNotificationsCount() {
        return pendingNotificationsCount;
    }

    public static void setPendingNotificationsCount(int count) {
        pendingNotificationsCount = count;
    }
}
