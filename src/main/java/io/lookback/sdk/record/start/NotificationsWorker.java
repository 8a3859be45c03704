/*
 * Delivers recording-started notifications to a server by storing each one in a local database
 * first and posting it later from a background thread. sendStartNotification builds a notification
 * stamped with the current time, upserts it through StartNotificationsDb and wakes the worker. The
 * worker's run loop posts every stored notification, deletes those whose send counts as done, then
 * waits up to ten minutes or until woken. All database access goes through methods synchronized on
 * the worker, which is also the wait/notify monitor, so caller threads and the worker thread never
 * touch the database at the same time.
 */
package io.lookback.sdk.record.start;

import android.content.Context;

import io.lookback.sdk.upload.rest.RecordingStartedRequest;
import io.lookback.sdk.upload.rest.UploadApi;
import io.lookback.sdk.upload.rest.UploadApiFactory;
import io.lookback.sdk.util.Log;

import java.util.List;

import retrofit.RetrofitError;

public class NotificationsWorker implements Runnable {

    private final Context context;
    private UploadApiFactory uploadApiFactory;


    public NotificationsWorker(final Context context, final UploadApiFactory uploadApiFactory) {
        this.context = context;
        this.uploadApiFactory = uploadApiFactory;
    }


    /**
     * Upserts by group id; a database failure is only logged, so the notification is not stored
     * and the caller gets no error.
     */
    private synchronized void addNotification(final StartNotification notification) {
        try {
            StartNotificationsDb.addNotification(context, notification);
        } catch (final StartNotificationDbException e) {
            Log.v("Cannot add StartNotification " + notification.groupId + " to db.");
        }
    }


    private synchronized void deleteNotification(final StartNotification notification) {
        try {
            StartNotificationsDb.deleteNotification(context, notification);
        } catch (final StartNotificationDbException e) {
            Log.v("Cannot delete StartNotification " + notification.groupId + " from db.");
        }
    }


    private synchronized List<String> getGroupIds() {
        return StartNotificationsDb.groupIds(context);
    }


    /**
     * Returns null when the row is missing or the read fails, and sendAllNotificationsFromDb then
     * skips that id.
     */
    private synchronized StartNotification getNotification(final String groupId) {
        StartNotification notification = null;
        try {
            notification = StartNotificationsDb.getNotification(context, groupId);
        } catch (final StartNotificationDbException e) {
            // return null
        }
        return notification;
    }


    /**
     * Takes the list of group ids first, then reloads and sends each row. A row is deleted only
     * after sendNotification returns true, so rows that fail to send stay for the next pass.
     */
    private void sendAllNotificationsFromDb() {
        StartNotification notification;
        for (final String groupId : getGroupIds()) {
            notification = getNotification(groupId);
            if (notification != null && sendNotification(notification)) {
                deleteNotification(notification);
            }
        }
    }


    /**
     * The result says whether the notification can be dropped, not whether a post happened. A null
     * or empty serverUrl gives true without sending. A network error gives false, and so does any
     * HTTP error except 404: a 500 keeps the row for a retry, while a 404 counts as done. Any
     * other RetrofitError kind leaves the result true.
     */
    private boolean sendNotification(final StartNotification notification) {
        boolean success = true;
        if (notification.serverUrl != null && !notification.serverUrl.isEmpty()) {
            final UploadApi api = uploadApiFactory.create(notification.serverUrl);
            try {
                api.recordingStarted(new RecordingStartedRequest(notification));
            } catch (final RetrofitError e) {
                switch (e.getKind()) {
                    case NETWORK:
                        success = false;
                        break;
                    case HTTP:
                        if (e.getResponse() == null || e.getResponse().getStatus() != 404) {
                            success = false;
                        }
                        break;
                }
            }
        }
        return success;
    }


    /**
     * Waits on this object's monitor for at most 10 × 60 × 1000 = 600000 ms. wakeUp ends the wait
     * early, and an interrupt is swallowed, so the loop in run just continues.
     */
    private void sleep() {
        synchronized (this) {
            try {
                wait(10 * 60 * 1000);
            } catch (final InterruptedException e) {
                // Ignore
            }
        }
    }


    /**
     * Builds a worker and runs it on a new thread. Call sendStartNotification on the returned
     * instance so that its wakeUp reaches the waiting thread.
     */
    public static NotificationsWorker start(final Context context, final UploadApiFactory uploadApiFactory) {
        final NotificationsWorker worker = new NotificationsWorker(context, uploadApiFactory);
        new Thread(worker).start();
        return worker;
    }


    private synchronized void wakeUp() {
        notify();
    }


    @Override
    public void run() {
        // Never exits: each pass sends what is in the database, then sleeps.
        for (;;) {
            sendAllNotificationsFromDb();
            sleep();
        }
    }


    public void sendStartNotification(final String groupId,
                                      final String teamToken,
                                      final String serverUrl,
                                      final String projectId) {
        final StartNotification notification  = new StartNotification();
        notification.groupId                  = groupId;
        notification.teamToken                = teamToken;
        notification.serverUrl                = serverUrl;
        notification.projectId                = projectId;
        // Epoch milliseconds as a decimal string; for example, a clock reading of 1500 gives
        // "1500".
        notification.startedRecordingAt = Long.toString(System.currentTimeMillis());

        // The row is stored before the worker is woken, so its next pass finds it in the database.
        addNotification(notification);
        wakeUp();
    }


}
