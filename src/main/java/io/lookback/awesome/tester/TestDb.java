/*
 * Stores each TestInfo as a JSON blob in a SQLite table, keyed by the test id from its
 * configuration. Each public method opens its own database through SqlTestDb and closes it before
 * returning, so no connection is held between calls. addTest does an upsert: it checks for an
 * existing row, then updates or inserts. The read methods walk the table with a cursor and decode
 * the JSON with Gson.
 */
package io.lookback.awesome.tester;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class TestDb {

    private static final String DATABASE = "tests_db";
    /**
     * Schema version handed to SQLiteOpenHelper; raising it calls onUpgrade, not onCreate, on
     * existing installs.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String TESTS_TABLE = "tests";
    private static final String ID_COLUMN = "id";
    private static final String TEST_COLUMN = "test";

    private static void insert(SQLiteDatabase database, TestInfo testInfo) throws TestDbException {
        ContentValues values = testInfoToValues(testInfo);

        // SQLiteDatabase.insert returns the new row id, or -1 on failure.
        long id = database.insert(TESTS_TABLE, null, values);
        if (id == -1) {
            throw new TestDbException("Error inserting data into TestDb.");
        }
    }

    private static Cursor allTests(SQLiteDatabase database) {
        return database.query(TESTS_TABLE, null, null, null, null, null, null);
    }

    /**
     * Corrupt JSON becomes a TestDbException that keeps only the message, since TestDbException
     * has no cause constructor.
     */
    private static TestInfo parseFromJson(String json) throws TestDbException {
        try {
            return new Gson().fromJson(json, TestInfo.class);
        } catch (JsonSyntaxException e) {
            throw new TestDbException("TestInfo db entry corrupted.");
        }
    }

    /**
     * True when at least one row has this id; the cursor is closed before returning.
     */
    private static boolean testExists(SQLiteDatabase database, String testId) {
        Cursor test = testsWithId(database, testId);
        boolean exists = test.getCount() != 0;
        test.close();
        return exists;
    }

    private static ContentValues testInfoToValues(TestInfo testInfo) {
        ContentValues values = new ContentValues();
        // The id is stored in its own column as well as in the JSON, so rows can be found without
        // decoding the JSON.
        values.put(ID_COLUMN, testInfo.configuration.testId);
        values.put(TEST_COLUMN, new Gson().toJson(testInfo));
        return values;
    }

    private static void update(SQLiteDatabase database, String testId, TestInfo testInfo) {
        // Replaces every row whose id matches, since the table has no unique constraint.
        database.update(TESTS_TABLE, testInfoToValues(testInfo), whereIdEqual(testId), null);
    }

    private static String whereIdEqual(String testId) {
        // sqlEscapeString quotes the id and doubles single quotes, so a'b becomes 'a''b';
        // String.valueOf turns a null id into the text null.
        return ID_COLUMN + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(testId));
    }

    private static Cursor testsWithId(SQLiteDatabase database, String testId) {
        return database.query(TESTS_TABLE, null, whereIdEqual(testId), null, null, null, null);
    }

    public static void addTest(Context context, TestInfo testInfo) throws TestDbException {
        // Each call builds a new helper, and opening the database creates the table on first use.
        SQLiteDatabase writableDatabase = new SqlTestDb(context).getWritableDatabase();

        String testId = testInfo.configuration.testId;
        try {
            // An existing id is updated and a new one inserted, which keeps one row per id as long
            // as all writes go through here.
            if (testExists(writableDatabase, testId)) {
                update(writableDatabase, testId, testInfo);
            } else {
                insert(writableDatabase, testInfo);
            }
        } finally {
            writableDatabase.close();
        }
    }

    /**
     * Loads all stored tests.
     *
     * @param context Context used to open the database.
     */
    public static List<TestInfo> allTests(Context context) throws TestDbException {
        SQLiteDatabase readableDatabase = new SqlTestDb(context).getReadableDatabase();

        Cursor cursor = allTests(readableDatabase);
        List<TestInfo> tests = new ArrayList<>();

        try {
            // From before the first row this moves to row 0; on an empty table it lands after the
            // last row, so the loop is skipped and an empty list is returned.
            cursor.moveToNext();
            while (!cursor.isAfterLast()) {
                // A single row that cannot be decoded aborts the whole load with TestDbException.
                String testJson = cursor.getString(cursor.getColumnIndexOrThrow(TEST_COLUMN));
                TestInfo test = parseFromJson(testJson);
                tests.add(test);

                cursor.moveToNext();
            }
        } finally {
            // The cursor and database are closed even when parsing throws.
            cursor.close();
            readableDatabase.close();
        }

        return tests;
    }

    public static List<String> testIds(Context context) {
        SQLiteDatabase readableDatabase = new SqlTestDb(context).getReadableDatabase();

        Cursor cursor = allTests(readableDatabase);
        List<String> testIds = new ArrayList<>();

        try {
            cursor.moveToNext();
            while (!cursor.isAfterLast()) {
                // Reads only the id column, so no JSON is decoded.
                String testId = cursor.getString(cursor.getColumnIndexOrThrow(ID_COLUMN));
                testIds.add(testId);
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
            readableDatabase.close();
        }

        return testIds;
    }

    /***
     * Returns if any tests exist in local database.
     */
    public static boolean hasTests(Context context) {
        // Loads every id just to test whether the list is empty.
        List<String> testIds = testIds(context);
        return !testIds.isEmpty();
    }

    /***
     * Loads the test with the given ID.
     */
    public static TestInfo getTest(Context context, String testId) throws TestDbException {
        SQLiteDatabase readableDatabase = new SqlTestDb(context).getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = testsWithId(readableDatabase, testId);
            // If ids repeat, only the first row returned is read.
            if (cursor.getCount() != 0) {
                cursor.moveToNext();
                String testJson = cursor.getString(cursor.getColumnIndexOrThrow(TEST_COLUMN));
                return parseFromJson(testJson);
            } else {
                // A missing id is reported as an error rather than a null return.
                throw new TestDbException("Couldn't find test with ID = " + testId);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The database is opened outside the try, so a failure to open skips this cleanup.
            readableDatabase.close();
        }
    }

    /**
     * Opens tests_db and creates the tests table on first open.
     */
    private static class SqlTestDb extends SQLiteOpenHelper {

        public SqlTestDb(Context context) {
            super(context, DATABASE, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Neither column is a primary key or unique, so addTest's existence check is what
            // keeps ids unique.
            db.execSQL("CREATE TABLE tests (id TEXT, test TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
