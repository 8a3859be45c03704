/*
 * Keeps one SQLite row per recording and mirrors every row that parses in an in-memory list, which
 * answers all reads. The factory opens the database and fills that list from the table before
 * handing out the instance. Adding and deleting change the table first and then the list, and each
 * change posts a RecordingDataEvent on the UI bus. Every public method is synchronized on the
 * instance, so the list and database are changed under one lock. A recording's files go under
 * rootDir in a subdirectory named after its id.
 */
package io.lookback.sdk.experience;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;

import io.lookback.sdk.ui.bus.RecordingDataEvent;
import io.lookback.sdk.ui.bus.UiBus;
import io.lookback.sdk.util.Time;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class RecordingDb {
  private static final String RECORDINGS_TABLE = "recordings";
  private static final String ID_COLUMN = "id";
  private static final String RECORDING_COLUMN = "recording";
  private static final String DATABASE = "recordings_db";
  // When adding new columns, either implement a migration or increment this, so that the
  // table gets dropped and recreated.
  private static final int DATABASE_VERSION = 1;

  /**
   * The constructor is private, so this is the only way to get an instance, and the cache is
   * loaded exactly once here, before any caller can see the object.
   */
  public static RecordingDb recordingDb(Context context, File rootDir, UiBus uiBus) {
    RecordingDb recordingDb = new RecordingDb(context, rootDir, uiBus);
    recordingDb.initializeCache();
    return recordingDb;
  }

  /**
   * Passing null for every selection argument returns all columns of all rows, with no ordering
   * requested.
   */
  private static Cursor allRecordings(SQLiteDatabase sqliteDb) {
    return sqliteDb.query(RECORDINGS_TABLE, null, null, null, null, null, null);
  }

  /**
   * A row holds the id and the whole RecordingState as the string from Gson().toJson, so a new
   * RecordingState field needs no new column.
   */
  private static ContentValues recordingStateToValues(Recording recording) {
    ContentValues values = new ContentValues();
    values.put(ID_COLUMN, recording.getId());
    RecordingState state = recording.state();
    String json = new Gson().toJson(state);
    values.put(RECORDING_COLUMN, json);
    return values;
  }

  private static String whereIdEqual() {
    return ID_COLUMN + "=?";
  }

  private final File rootDir;
  private final SQLiteDatabase sqliteDb;
  private final UiBus uiBus;
  /**
   * Holds the recordings that parsed at load time plus those added later, in that order; the
   * private helpers read it without locking because their callers already hold the instance lock.
   */
  private final List<Recording> recordingsCache;

  private RecordingDb(Context context, File rootDir, UiBus uiBus) {
    this.rootDir = rootDir;
    this.uiBus = uiBus;
    // getWritableDatabase creates the database file if needed and runs onCreate or onUpgrade
    // before returning.
    this.sqliteDb = new SqlRecordingDb(context).getWritableDatabase();
    this.recordingsCache = new ArrayList<Recording>();
  }

  public synchronized Recording addRecording(Recording recording) throws RecordingDbException {
    // The row is inserted first, so a failed insert throws before the cache or the bus sees the
    // recording; nothing here rejects an id that already exists.
    insert(recording);
    recordingsCache.add(recording);
    uiBus.post(new RecordingDataEvent());
    return recording;
  }

  /**
   * This is a read-only copy of the list, so callers can iterate it while recordings are added.
   */
  public synchronized List<Recording> allRecordings() {
    return Collections.unmodifiableList(new ArrayList<Recording>(recordingsCache));
  }

  public synchronized List<Recording> allRecordingsIgnoringErrors() {
    List<Recording> recordings;
    try {
      recordings = allRecordings();
    } catch (RecordingDbException e) {
      recordings = new ArrayList<Recording>();
    }

    return recordings;
  }

  public synchronized boolean containsRecording(String id) {
    return getRecordingImpl(id) != null;
  }

  public synchronized void delete(String id) {
    // If the id is not cached, getRecordingImpl gives null and remove(null) changes nothing, but
    // the event is still posted.
    sqliteDb.delete(RECORDINGS_TABLE, whereIdEqual(), new String[] {id});
    recordingsCache.remove(getRecordingImpl(id));
    uiBus.post(new RecordingDataEvent());
  }

  public synchronized Recording getRecording(String id) throws RecordingDbException {
    Recording recording = getRecordingImpl(id);
    if (recording == null) {
      throw new RecordingDbException("Couldn't find recording with ID = " + id);
    }

    return recording;
  }

  public synchronized Recording newRecording() throws RecordingDbException {
    // The random UUID serves as both the row id and the directory name, the same layout
    // parseFromJson rebuilds on the next load.
    String id = UUID.randomUUID().toString();
    File rootDir = new File(this.rootDir, id);
    rootDir.mkdirs();
    return addRecording(Recording.recording(id, rootDir, this, new RecordingState()));
  }

  public synchronized File rootDir() {
    return rootDir;
  }

  /**
   * Only the row's JSON is rewritten; the cache list is left as it is.
   */
  synchronized void update(Recording recording) {
    ContentValues values = recordingStateToValues(recording);
    sqliteDb.update(RECORDINGS_TABLE, values, whereIdEqual(), new String[] {recording.getId()});
    uiBus.post(new RecordingDataEvent());
  }

  /**
   * Linear scan that returns the first cached recording with an equal id, or null when none
   * matches.
   */
  private Recording getRecordingImpl(String id) {
    Recording recording = null;

    for (Recording currentRecording : recordingsCache) {
      if (currentRecording.getId().equals(id)) {
        recording = currentRecording;
        break;
      }
    }

    return recording;
  }

  /**
   * A row whose JSON fails to parse is left out of the cache but stays in the table.
   */
  private void initializeCache() {
    Cursor c = allRecordings(sqliteDb);
    try {
      // On an empty cursor the first moveToNext leaves it after the last row, so the loop body
      // never runs.
      for (c.moveToNext(); !c.isAfterLast(); c.moveToNext()) {
        String id = c.getString(c.getColumnIndexOrThrow(ID_COLUMN));
        String recordingState = c.getString(c.getColumnIndexOrThrow(RECORDING_COLUMN));
        try {
          Recording recording = parseFromJson(id, recordingState);
          recordingsCache.add(recording);
        } catch (RecordingDbException e) {
          // Ignore
        }
      }
    } finally {
      c.close();
    }
  }

  private void insert(Recording recording) throws RecordingDbException {
    long id = sqliteDb.insert(RECORDINGS_TABLE, null, recordingStateToValues(recording));
    // SQLiteDatabase.insert reports a failed insert by returning -1 instead of throwing.
    if (id == -1) {
      throw new RecordingDbException("Error inserting data into RecordingDb.");
    }
  }

  private Recording parseFromJson(String id, String recordingState) throws RecordingDbException {
    try {
      RecordingState state = new Gson().fromJson(recordingState, RecordingState.class);
      // The recording's directory is derived from rootDir and the id rather than stored in the
      // row.
      return new Recording(id, new File(rootDir, id), state, this, new Time());
    } catch (JsonSyntaxException e) {
      throw new RecordingDbException("RecordingDb entry corrupted.");
    }
  }

  /**
   * Creates the table with two non-null text columns and no key or uniqueness constraint on id.
   */
  private static class SqlRecordingDb extends SQLiteOpenHelper {
    public SqlRecordingDb(Context context) {
      super(context, DATABASE, null, DATABASE_VERSION);
    }

    @Override public void onCreate(SQLiteDatabase sqLiteDatabase) {
      StringBuilder sb = new StringBuilder();
      sb.append("create table ").append(RECORDINGS_TABLE).append("(");
      sb.append(ID_COLUMN).append(" text not null, ");
      sb.append(RECORDING_COLUMN).append(" text not null);");
      sqLiteDatabase.execSQL(sb.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
      // Any version change drops the table, so every stored recording is lost, not migrated.
      sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + RECORDINGS_TABLE);
      onCreate(sqLiteDatabase);
    }
  }
}
