/*
 * Keeps a local SQLite queue of app event records in app_event.db under the external data path's
 * cp folder. The constructor opens the database, and an inner helper creates the table or adds
 * missing columns through MissedAppEventTableSql. Records are inserted one at a time, read back
 * all at once as maps whose params array holds alternating names and values, and deleted by idx.
 * Four fields hold two values each, joined with "::" on write by joinParts and split on read by
 * getPart. Call close when finished; every other method needs the database open.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tellalio.vodbox.StarplayerApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.Logger;

public class MissedAppEventDb extends MissedAppEventTableSql {

    private Context context = null;
    /**
     * Read by the helper's constructor, so it must hold the full file path before the helper is
     * created.
     */
    private String dbPath = null;
    private SQLiteDatabase database = null;

    public MissedAppEventDb(Context c) {
        Logger.log(true, "MissedAppEventDb", "MissedAppEventDb");
        context = c;
        dbPath = StarplayerApplication.getExternalDataPath() + "/cp";
        File file = new File(dbPath);
        // SQLite cannot create a database file inside a directory that does not exist, so the
        // folder is made first.
        if (!file.exists()){
            file.mkdirs();
        }
        dbPath = dbPath + "/app_event.db";

        // getWritableDatabase runs onCreate for a new file, or onUpgrade when the stored version
        // is below 8.
        database = new MissedAppEventDbHelper(context).getWritableDatabase();

        StarplayerApplication.createNoMediaFile();
    }

    @Override
    protected void finalize() throws Throwable {
        Logger.log(true, "MissedAppEventDb", "finalize");
        close();
        super.finalize();
    }

    public void close() {
        // The isOpen check lets close run twice, once explicitly and again from finalize, without
        // error.
        if ( database.isOpen() ) {
            database.close();
        }
    }

    /**
     * Non-static inner class, so it can read the outer dbPath field.
     */
    private class MissedAppEventDbHelper extends SQLiteOpenHelper {
        /**
         * Raising this number needs a matching branch in onUpgrade, or old files are only stamped
         * with the new version.
         */
        private static final int DATABASE_VERSION = 8;

        public MissedAppEventDbHelper(Context context) {
            super(context, dbPath, null, DATABASE_VERSION);
            Logger.log(true, "MissedAppEventDb", "DBHelper");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.log(true, "MissedAppEventDb", "DBHelper >>> onCreate");
            db.execSQL(MissedAppEventTableSql.createTable());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.log(true, "MissedAppEventDb", "DBHelper >>> onUpgrade");
            // Each branch adds the columns the old version lacks. For example, a version 5 file
            // gains sum_latest_playtime, user_param and begin_content_date. Only upgrades that end
            // at exactly 8 are handled; any other pair adds nothing. Added columns go after
            // existing ones, so column order differs from a new table, and reads therefore look up
            // columns by name.
            if ((oldVersion == 1) && (newVersion == 8)) {
                db.execSQL(MissedAppEventTableSql.addContentDurationColumn());
                db.execSQL(MissedAppEventTableSql.addLatestPlaytimeColumn());
                db.execSQL(MissedAppEventTableSql.addLicenseColumn());
                db.execSQL(MissedAppEventTableSql.addDeviceModelColumn());
                db.execSQL(MissedAppEventTableSql.addSumLatestPlaytimeColumn());
                db.execSQL(MissedAppEventTableSql.addUserParamColumn());
                db.execSQL(MissedAppEventTableSql.addBeginContentDateColumn());
            } else if ((oldVersion == 2) && (newVersion == 8)) {
                db.execSQL(MissedAppEventTableSql.addLatestPlaytimeColumn());
                db.execSQL(MissedAppEventTableSql.addLicenseColumn());
                db.execSQL(MissedAppEventTableSql.addDeviceModelColumn());
                db.execSQL(MissedAppEventTableSql.addSumLatestPlaytimeColumn());
                db.execSQL(MissedAppEventTableSql.addUserParamColumn());
                db.execSQL(MissedAppEventTableSql.addBeginContentDateColumn());
            } else if ((oldVersion == 3) && (newVersion == 8)) {
                db.execSQL(MissedAppEventTableSql.addLicenseColumn());
                db.execSQL(MissedAppEventTableSql.addDeviceModelColumn());
                db.execSQL(MissedAppEventTableSql.addSumLatestPlaytimeColumn());
                db.execSQL(MissedAppEventTableSql.addUserParamColumn());
                db.execSQL(MissedAppEventTableSql.addBeginContentDateColumn());
            } else if ((oldVersion == 4) && (newVersion == 8)) {
                db.execSQL(MissedAppEventTableSql.addDeviceModelColumn());
                db.execSQL(MissedAppEventTableSql.addSumLatestPlaytimeColumn());
                db.execSQL(MissedAppEventTableSql.addUserParamColumn());
                db.execSQL(MissedAppEventTableSql.addBeginContentDateColumn());
            } else if ((oldVersion == 5) && (newVersion == 8)) {
                db.execSQL(MissedAppEventTableSql.addSumLatestPlaytimeColumn());
                db.execSQL(MissedAppEventTableSql.addUserParamColumn());
                db.execSQL(MissedAppEventTableSql.addBeginContentDateColumn());
            } else if ((oldVersion == 6) && (newVersion == 8)) {
                db.execSQL(MissedAppEventTableSql.addUserParamColumn());
                db.execSQL(MissedAppEventTableSql.addBeginContentDateColumn());
            } else if ((oldVersion == 7) && (newVersion == 8)) {
                db.execSQL(MissedAppEventTableSql.addBeginContentDateColumn());
            }
        }
    }

    /**
     * Each *1 and *2 pair is stored as one column, for example play_time1 "120" and play_time2
     * "30" become "120::30". A null event_url, event, license, user_id or device_id breaks a NOT
     * NULL column in a newly created table, and the insert then fails.
     */
    public boolean addMissedAppEvent(String event_url,
                                     String event,
                                     String license,
                                     String user_id,
                                     String user_param,
                                     String device_id,
                                     String device_model,
                                     String os_version,
                                     String app_version,
                                     String state,
                                     String contentId,
                                     String content_url,
                                     String play_type,
                                     String play_time1,
                                     String latest_playtime1,
                                     String sum_latest_playtime1,
                                     String play_time2,
                                     String latest_playtime2,
                                     String sum_latest_playtime2,
                                     String current_position,
                                     String content_duration,
                                     String date,
                                     String begin_content_date1,
                                     String begin_content_date2) {
        Logger.log(true, "MissedAppEventDb", "addMissedAppEvent");
        ContentValues values = new ContentValues();
        values.put("event_url", event_url);
        values.put("event", event);
        values.put("license", license);
        values.put("user_id", user_id);
        values.put("user_param", user_param);
        values.put("device_id", device_id);
        values.put("device_model", device_model);
        values.put("os_version", os_version);
        values.put("app_version", app_version);
        values.put("state", state);
        values.put("content_id", contentId);
        values.put("content_url", content_url);
        values.put("play_type", play_type);
        values.put("play_time", joinParts(play_time1, play_time2));
        values.put("latest_playtime", joinParts(latest_playtime1, latest_playtime2));
        values.put("sum_latest_playtime", joinParts(sum_latest_playtime1, sum_latest_playtime2));
        values.put("current_position", current_position);
        values.put("content_duration", content_duration);
        values.put("date", date);
        values.put("begin_content_date", joinParts(begin_content_date1, begin_content_date2));
        // insert returns the new row id, or -1 when SQLite rejects the row, so any id of 0 or
        // above counts as success.
        return (-1L < database.insert("missed_app_event", null, values));
    }

    /**
     * Returns one map per row, holding "idx" as an Integer, "event_url", and "params" as a String
     * array of alternating names and values ending with "online", "no". Second parts appear under
     * keys such as "play_time2", and the second part of begin_content_date appears under
     * "play_ratio". Returns null, not an empty list, when the table has no rows.
     */
    public List<Map<String, Object>> getMissedAppEvents() {
        Logger.log(true, "MissedAppEventDb", "getMissedAppEvents");
        List<Map<String, Object>> missedAppEvent = null;
        String[] projection = {
                "idx",
                "event_url",
                "event",
                "license",
                "user_id",
                "user_param",
                "device_id",
                "device_model",
                "os_version",
                "app_version",
                "state",
                "content_id",
                "content_url",
                "play_type",
                "play_time",
                "latest_playtime",
                "sum_latest_playtime",
                "current_position",
                "content_duration",
                "date",
                "begin_content_date"
        };

        Cursor cursor = database.query("missed_app_event", projection, null, null, null, null, null);
        // moveToFirst is false for an empty table, so missedAppEvent stays null.
        if (cursor.moveToFirst()) {
            missedAppEvent = new ArrayList<Map<String, Object>>();
            try {
                do {
                    Map<String, Object> item = new HashMap<String, Object>();
                    // Index 0 is idx because the projection lists it first, whatever the table's
                    // own column order.
                    item.put("idx", cursor.getInt(0));
                    item.put("event_url", cursor.getString(cursor
                            .getColumnIndex("event_url")));

                    String playTime =
                            cursor.getString(cursor.getColumnIndex("play_time"));
                    // "120::30" gives "120" and "30"; a single value "120" gives "120" and null.
                    String playTime1 = getPart(playTime, 0);
                    String playTime2 = getPart(playTime, 1);

                    String latestPlayTime =
                            cursor.getString(cursor.getColumnIndex("latest_playtime"));
                    String latestPlayTime1 = getPart(latestPlayTime, 0);
                    String latestPlayTime2 = getPart(latestPlayTime, 1);

                    String sumLatestPlaytime =
                            cursor.getString(cursor.getColumnIndex("sum_latest_playtime"));
                    String sumLatestPlayTime1 = getPart(sumLatestPlaytime, 0);
                    String sumLatestPlayTime2 = getPart(sumLatestPlaytime, 1);

                    String beginContentDate =
                            cursor.getString(cursor.getColumnIndex("begin_content_date"));
                    String beginContentDate1 = getPart(beginContentDate, 0);
                    String beginContentDate2 = getPart(beginContentDate, 1);

                    item.put("params", new String[]{
                                    "event",
                                    cursor.getString(cursor
                                            .getColumnIndex("event")),
                                    "license",
                                    cursor.getString(cursor
                                            .getColumnIndex("license")),
                                    "user_id",
                                    cursor.getString(cursor
                                            .getColumnIndex("user_id")),
                                    "user_param",
                                    cursor.getString(cursor
                                            .getColumnIndex("user_param")),
                                    "device_id",
                                    cursor.getString(cursor
                                            .getColumnIndex("device_id")),
                                    "device_model",
                                    cursor.getString(cursor
                                            .getColumnIndex("device_model")),
                                    "os_version",
                                    cursor.getString(cursor
                                            .getColumnIndex("os_version")),
                                    "app_version",
                                    cursor.getString(cursor
                                            .getColumnIndex("app_version")),
                                    "state",
                                    cursor.getString(cursor
                                            .getColumnIndex("state")),
                                    "content_id",
                                    cursor.getString(cursor
                                            .getColumnIndex("content_id")),
                                    "content_url",
                                    cursor.getString(cursor
                                            .getColumnIndex("content_url")),
                                    "play_type",
                                    cursor.getString(cursor
                                            .getColumnIndex("play_type")),
                                    "play_time",
                                    playTime1,
                                    "play_time2",
                                    playTime2,
                                    "latest_playtime",
                                    latestPlayTime1,
                                    "latest_playtime2",
                                    latestPlayTime2,
                                    "sum_latest_playtime",
                                    sumLatestPlayTime1,
                                    "sum_latest_playtime2",
                                    sumLatestPlayTime2,
                                    "current_position",
                                    cursor.getString(cursor
                                            .getColumnIndex("current_position")),
                                    "content_duration",
                                    cursor.getString(cursor
                                            .getColumnIndex("content_duration")),
                                    "date",
                                    cursor.getString(cursor
                                            .getColumnIndex("date")),
                                    "begin_content_date",
                                    beginContentDate1,
                                    "play_ratio",
                                    beginContentDate2,
                                    "online",
                                    "no"
                            }
                    );
                    missedAppEvent.add(item);
                } while (cursor.moveToNext());
            } catch (IllegalStateException e) {
                cursor.close();
                return null;
            }
        }
        cursor.close();

        return missedAppEvent;
    }

    /**
     * index is the "idx" value from getMissedAppEvents; the result is true only when a row was
     * deleted, so an unknown idx returns false.
     */
    public boolean removeMissedAppEvent(int index) {
        Logger.log(true, "MissedAppEventDb", "removeMissedAppEvent");
        boolean result = false;
        String where = "idx=?";
        String[] selectionArgs = {String.valueOf(index)};

        if ((0 < database.delete("missed_app_event", where, selectionArgs))) {
            result = true;
        }

        return result;
    }

    /**
     * Returns the largest date among rows matching all three values. An aggregate query always
     * yields one row, so the result is null only when nothing matches. The date column has text
     * affinity, so MAX compares strings, and date strings must sort correctly as text. A null
     * argument is rejected when the query binds it.
     */
    public String getMaxDate(String event, String licenseId, String contentId) {
        Logger.log(true, "MissedAppEventDb", "getMaxDate()");

        String maxDate = null;
        String[] fields = {"MAX(DATE)"};

        String selection = String.format("%s=? AND %s=? AND %s=?",
                "event",
                "license",
                "content_id");
        String[] selectionArgs = {event, licenseId, contentId};

        Cursor cursor = database.query("missed_app_event",
                fields, selection, selectionArgs, null, null, null);

        if ( cursor.moveToFirst() ) {
            maxDate = cursor.getString(0);
        }
        cursor.close();

        return maxDate;
    }

    /**
     * Returns the earliest date, using the same matching and null rules as getMaxDate.
     */
    public String getMinDate(String event, String licenseId, String contentId) {
        Logger.log(true, "MissedAppEventDb", "getMinDate()");

        String minDate = null;
        String[] fields = {"MIN(DATE)"};

        String selection = String.format("%s=? AND %s=? AND %s=?",
                "event",
                "license",
                "content_id");
        String[] selectionArgs = {event, licenseId, contentId};

        Cursor cursor = database.query("missed_app_event",
                fields, selection, selectionArgs, null, null, null);

        // The aggregate row is always present; its value is null when no row matches.
        if ( cursor.moveToFirst() ) {
            minDate = cursor.getString(0);
        }

        cursor.close();

        return minDate;
    }

    // Values are stored as "first::second"; returns the part at index, or null.
    private String getPart(String value, int index) {
        if (value != null) {
            try {
                // The "::" pattern has no regex metacharacters. split drops trailing empty
                // strings, so "120::" yields only "120" and index 1 gives null, while "::30"
                // yields "" and "30". A third part, as in "a::b::c", is never returned.
                return value.split("::")[index];
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * A null second value stores the first alone; a null first value with a second of "30" stores
     * the text "null::30", whose first part reads back as the string "null".
     */
    private String joinParts(String value1, String value2) {
        if (value2 != null) {
            return value1 + "::" + value2;
        }
        return value1;
    }
}
