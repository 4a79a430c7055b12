/*
 * Stores push records in push_event.db under the external data path's cp folder and looks them up
 * by the pair of cp_id and push_id. The constructor makes the folder and opens the database
 * through an inner helper that creates the table. Add, remove, flag updates and single-record
 * reads each run one statement and log any exception instead of throwing it. Call close when
 * finished.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tellalio.vodbox.StarplayerApplication;

import java.io.File;

import util.Logger;
import app.model.PushInfo;

public class PushDb extends PushTableSql {

    private Context context = null;
    private String dbPath = null;
    private SQLiteDatabase database = null;

    public PushDb(Context c) {
        Logger.log(true, "PushDb", "PushDb");
        context = c;
        dbPath = StarplayerApplication.getExternalDataPath() + "/cp";
        File file = new File(dbPath);
        if (!file.exists()){
            file.mkdirs();
        }
        dbPath = dbPath + "/push_event.db";

        // Creates the table on first open; onUpgrade is empty, so an older file keeps its schema
        // and is only stamped with version 4.
        database = new PushDbHelper(context).getWritableDatabase();

        StarplayerApplication.createNoMediaFile();
    }

    @Override
    protected void finalize() throws Throwable {
        Logger.log(true, "PushDb", "finalize");
        close();
        super.finalize();
    }

    public void close() {
        if ( database.isOpen() ) {
            database.close();
        }
    }

    private class PushDbHelper extends SQLiteOpenHelper {

        private static final int DATABASE_VERSION = 4;

        public PushDbHelper(Context context) {
            super(context, dbPath, null, DATABASE_VERSION);

            Logger.log(true, "PushDb", "DBHelper");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.log(true, "PushDb", "DBHelper >>> onCreate");
            db.execSQL(PushTableSql.createTable());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.log(true, "PushDb", "DBHelper >>> onUpgrade");
        }
    }

    /**
     * The table has no key or unique constraint, so adding the same cp_id and push_id twice stores
     * two rows. Returns false when the insert is rejected or throws.
     */
    public boolean addPushInfo(PushInfo pushInfo) {

        Logger.log(true, "PushDb", "addPushInfo");

        boolean result = false;

        ContentValues values = new ContentValues();

        values.put("cp_id", pushInfo.getCpId());
        values.put("push_id", pushInfo.getPushId());
        values.put("push_url", pushInfo.getPushUrl());
        values.put("push_message", pushInfo.getPushMessage());
        values.put("push_type", pushInfo.getPushType());
        values.put("push_access_date", pushInfo.getPushAccessDate());
        values.put("push_flag", pushInfo.getPushFlag());

        try {
            if (-1L < database.insert("push_event", null, values)) {
                result = true;
            }
        } catch (Exception e) {
            Logger.logException(true, "PushDb", e);
        }

        return result;
    }

    /**
     * Deletes every row that matches both ids, including duplicates, and returns false when none
     * match.
     */
    public boolean removePush(String cpId, String pushId) {

        Logger.log(true, "PushDb", "removePush");

        boolean result = false;

        String where = String.format("%s=? AND %s=?", "cp_id", "push_id");
        String[] selectionArgs = {cpId, pushId};

        try {
            if ((0 < database.delete("push_event", where, selectionArgs))) {
                result = true;
            }
        } catch (Exception e) {
            Logger.logException(true, "PushDb", e);
        }

        return result;
    }

    /**
     * Sets push_flag on every row matching both ids; returns false when no row matched or the
     * update threw.
     */
    public boolean updatePushFlag(String cpId, String pushId, String pushFlag) {

        Logger.log(true, "PushDb", "updatePushFlag");

        boolean result = false;

        ContentValues values = new ContentValues();
        values.put("push_flag", pushFlag);

        String where = String.format("%s=? AND %s=?", "cp_id", "push_id");
        String[] selectionArgs = {cpId, pushId};

        try {
            if ((0 < database.update("push_event", values, where, selectionArgs))) {
                result = true;
            }
        } catch (Exception e) {
            Logger.logException(true, "PushDb", e);
        }

        return result;
    }

    /**
     * Returns the first matching row, or null when none matches; with duplicates, which row comes
     * first is not fixed because there is no ORDER BY.
     */
    public PushInfo getPushInfo(String cpId, String pushId) {

        Logger.log(true, "PushDb", "getPushInfo: " + cpId + ", " + pushId);

        PushInfo pushInfo = null;

        String[] projection = {
                "cp_id",
                "push_id",
                "push_url",
                "push_message",
                "push_type",
                "push_access_date",
                "push_flag"
        };

        String selection = String.format("%s=? AND %s=?", "cp_id", "push_id");
        String[] selectionArgs = {cpId, pushId};

        // The query runs outside the try, so an exception here, such as from a null id being
        // bound, reaches the caller.
        Cursor cursor = database.query("push_event", projection, selection, selectionArgs, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                // Getters read by position, which follows the projection order above.
                pushInfo = new PushInfo();
                pushInfo.setCpId(cursor.getString(0));
                pushInfo.setPushId(cursor.getString(1));
                pushInfo.setPushUrl(cursor.getString(2));
                pushInfo.setPushMessage(cursor.getString(3));
                pushInfo.setPushType(cursor.getString(4));
                pushInfo.setPushAccessDate(cursor.getString(5));
                pushInfo.setPushFlag(cursor.getString(6));
            }
        } catch (Exception e) {
            Logger.logException(true, "PushDb", e);
        }

        cursor.close();

        return pushInfo;
    }
}
