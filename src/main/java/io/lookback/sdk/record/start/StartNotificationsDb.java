/*
 * Persists pending start notifications in SQLite so they last until they are delivered.
 * addNotification acts as an upsert keyed by group id, deleteNotification removes a row only if it
 * is present, and getNotification, getOneNotification and groupIds read rows back. Rows are
 * matched with a WHERE clause built by whereIdEqual. The table has no key constraint, so one row
 * per group id holds only because writes go through addNotification's existence check.
 */
package io.lookback.sdk.record.start;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers over one SQLite table of pending start notifications keyed by group id. Every
 * call opens its own SqlNotificationDb helper and closes its database before returning.
 */
public class StartNotificationsDb {

    /**
     * SQLiteOpenHelper compares this number with the version stored in the file and calls
     * onUpgrade when it is higher; onCreate runs only when the file does not exist yet.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE = "start_notifications_db";

    private static final String NOTIFICATIONS_TABLE = "notifications";
    private static final String GROUP_ID_COLUMN = "id";
    private static final String TEAM_TOKEN_COLUMN = "token";
    private static final String STARTED_RECORDING_AT_COLUMN = "started_at";
    private static final String SERVER_URL_COLUMN = "server_url";


    /**
     * Checks and then writes on the same open database: an existing group id is updated in place,
     * otherwise a row is inserted. An insert failure surfaces as StartNotificationDbException, and
     * the finally block closes the database in either case.
     */
    public static void addNotification(final Context context, final StartNotification notification)
            throws StartNotificationDbException {
        final SQLiteDatabase db = new SqlNotificationDb(context).getWritableDatabase();
        try {
            if (notificationExists(db, notification.groupId)) {
                update(db, notification);
            } else {
                insert(db, notification);
            }
        } finally {
            db.close();
        }
    }


    /**
     * Null columns and a null selection mean every column of every row, in no set order.
     */
    private static Cursor allNotifications(final SQLiteDatabase db) {
        return db.query(NOTIFICATIONS_TABLE, null, null, null, null, null, null);
    }


    /**
     * Reads the row under the cursor, so the cursor must already be positioned on a row;
     * getColumnIndexOrThrow throws IllegalArgumentException if a column is absent.
     */
    private static StartNotification currentPositionToNotification(final Cursor result) {
        final StartNotification notification = new StartNotification();
        notification.groupId                  = result.getString(result.getColumnIndexOrThrow(GROUP_ID_COLUMN));
        notification.teamToken                = result.getString(result.getColumnIndexOrThrow(TEAM_TOKEN_COLUMN));
        notification.startedRecordingAt       = result.getString(result.getColumnIndexOrThrow(STARTED_RECORDING_AT_COLUMN));
        notification.serverUrl                = result.getString(result.getColumnIndexOrThrow(SERVER_URL_COLUMN));
        return notification;
    }


    private static void delete(final SQLiteDatabase db, final StartNotification notification)
            throws StartNotificationDbException {
        // The empty argument array fits a where clause with no placeholders, since whereIdEqual
        // puts the id into the SQL text itself.
        if (db.delete(NOTIFICATIONS_TABLE, whereIdEqual(notification.groupId), new String[0]) == -1) {
            throw new StartNotificationDbException("Error deleting data in NotificationsDb.");
        }
    }


    /**
     * Deleting an id that is not stored does nothing and raises no error.
     */
    public static void deleteNotification(final Context context, final StartNotification notification)
            throws StartNotificationDbException {
        final SQLiteDatabase db = new SqlNotificationDb(context).getWritableDatabase();
        try {
            if (notificationExists(db, notification.groupId)) {
                delete(db, notification);
            }
        } finally {
            db.close();
        }
    }


    public static StartNotification getNotification(final Context context,
                                                    final String groupId)
            throws StartNotificationDbException {
        StartNotification notification;

        final SQLiteDatabase db = new SqlNotificationDb(context).getReadableDatabase();
        Cursor result = null;
        try {
            result = notificationWithId(db, groupId);
            // A missing row is reported as an exception, which NotificationsWorker turns into
            // null.
            if (result.getCount() == 0) {
                throw new StartNotificationDbException("Couldn't find test with ID = " + groupId);
            }
            // A fresh cursor sits before the first row, so one moveToNext lands on it; if several
            // rows share the id, only the first is read.
            result.moveToNext();
            notification = currentPositionToNotification(result);
        } finally {
            // result stays null if the query itself throws, so it is checked before being closed.
            if (result != null) {
                result.close();
            }
            db.close();
        }

        return notification;
    }


    /**
     * Returns the first row of the table, or null when the table is empty.
     */
    public static StartNotification getOneNotification(final Context context) {
        StartNotification notification;
        final SQLiteDatabase db = new SqlNotificationDb(context).getReadableDatabase();
        final Cursor result = allNotifications(db);
        try {
            result.moveToNext();
            // On an empty cursor, moveToNext moves past the end, which isAfterLast detects.
            if (result.isAfterLast()) {
                notification = null;
            } else {
                notification = currentPositionToNotification(result);
            }
        } finally {
            result.close();
            db.close();
        }
        return notification;
    }


    /**
     * Collects the group id of every row in cursor order; an empty table gives an empty list, and
     * an id stored in several rows appears once per row.
     */
    public static List<String> groupIds(final Context context) {
        final List<String> ids = new ArrayList<String>();
        final SQLiteDatabase db = new SqlNotificationDb(context).getReadableDatabase();
        final Cursor result = allNotifications(db);
        try {
            result.moveToNext();
            while (!result.isAfterLast()) {
                ids.add(result.getString(result.getColumnIndexOrThrow(GROUP_ID_COLUMN)));
                result.moveToNext();
            }
        } finally {
            result.close();
            db.close();
        }
        return ids;
    }


    /**
     * SQLiteDatabase.insert returns -1 on failure, which is turned into a checked exception here.
     */
    private static void insert(final SQLiteDatabase db, final StartNotification notification)
            throws StartNotificationDbException {
        if (db.insert(NOTIFICATIONS_TABLE, null, notificationToValues(notification)) == -1) {
            throw new StartNotificationDbException("Error inserting data into NotificationsDb.");
        }
    }


    /**
     * Counts the matching rows and closes the cursor before returning, so no cursor outlives the
     * call.
     */
    private static boolean notificationExists(final SQLiteDatabase db, final String groupId) {
        final Cursor result = notificationWithId(db, groupId);
        final int count = result.getCount();
        result.close();
        return count != 0;
    }


    private static ContentValues notificationToValues(final StartNotification notification) {
        final ContentValues values = new ContentValues();
        values.put(GROUP_ID_COLUMN, notification.groupId);
        values.put(TEAM_TOKEN_COLUMN, notification.teamToken);
        values.put(STARTED_RECORDING_AT_COLUMN, notification.startedRecordingAt);
        values.put(SERVER_URL_COLUMN, notification.serverUrl);
        return values;
    }


    private static Cursor notificationWithId(final SQLiteDatabase db, final String groupId) {
        return db.query(NOTIFICATIONS_TABLE, null, whereIdEqual(groupId), null, null, null, null);
    }


    /**
     * Overwrites all four stored columns of every row with this group id; the row count that
     * update returns is not checked.
     */
    private static void update(final SQLiteDatabase db, final StartNotification notification) {
        db.update(NOTIFICATIONS_TABLE, notificationToValues(notification), whereIdEqual(notification.groupId), null);
    }


    /**
     * For example, id a'b becomes id='a''b'. A null id becomes the text null through
     * String.valueOf, so it matches a row whose id is the string "null", not an SQL NULL.
     */
    private static String whereIdEqual(final String id) {
        // Single quotes are doubled so the id stays inside the SQL string literal
        return GROUP_ID_COLUMN + "=" + "'" + String.valueOf(id).replace("'", "''") + "'";
    }


    /**
     * getWritableDatabase or getReadableDatabase on this helper opens start_notifications_db, and
     * onCreate builds the table the first time the file is created.
     */
    static class SqlNotificationDb extends SQLiteOpenHelper {
        public SqlNotificationDb(final Context context) {
            super(context, DATABASE, null, DATABASE_VERSION);
        }


        @Override
        public void onCreate(final SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + NOTIFICATIONS_TABLE + " (" +
                    GROUP_ID_COLUMN + " TEXT, " +
                    TEAM_TOKEN_COLUMN + " TEXT, " +
                    STARTED_RECORDING_AT_COLUMN + " TEXT," +
                    SERVER_URL_COLUMN + " TEXT);");
        }


        // TODO: needs to be updated if table changed
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        }
    }


}
