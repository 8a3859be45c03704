/*
 * Builds the ongoing notification that a Service shows, with its tap pointing at whichever main
 * screen GlobalState is configured with.
 */
package io.lookback.sdk.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;

import io.lookback.sdk.app.GlobalState;

public class Notifications {
    /** The ongoing notification of the foreground service; tapping it opens the main screen. */
    public static Notification createRecordingNotification(String title, String text, int iconRes, Service service) {
        Intent intent = new Intent(service, GlobalState.globalState().activityFor().mainScreen);
        // Needed because the activity is started from a service context rather than from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with the same intent gives back one PendingIntent. UPDATE_CURRENT
        // refreshes it, and IMMUTABLE keeps holders from filling in the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new Notification.Builder(service)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(iconRes)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }
}
