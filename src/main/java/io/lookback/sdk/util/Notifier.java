package io.lookback.sdk.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.lookback.sdk.R;
import io.lookback.sdk.service.ErrorDialogOverlay;

/**
 * Tells the user about failures, from any thread.
 */
public class Notifier {
    private static final int ERROR_NOTIFICATION_ID = 1;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Notifier(Context context) {
        this.context = context;
    }

    /** Shows the error dialog overlay; it is posted to the main thread, which owns the window. */
    public void showOverlayError(final String title, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ErrorDialogOverlay.showErrorDialog(context, title, message);
            }
        });
    }

    /** A status bar notification; a newer error replaces the previous one. */
    public void showErrorNotification(String title, String message) {
        Notification notification = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.lookback_notification_icon)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(ERROR_NOTIFICATION_ID, notification);
    }
}
