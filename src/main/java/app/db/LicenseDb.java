/*
 * Opens license.db in a cp folder under the external data path and keeps the handle until close(),
 * storing one account row per licence and user pair. Lookups, saves and removals all match rows
 * through WHERE_SITE, using arguments from siteArgs. Every read goes through query(), which builds
 * AccountInfo objects by column position. The table itself is defined by
 * LicenseTableSql.createTable().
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
import java.util.List;

import model.AccountInfo;
import util.Logger;

/**
 * The site store, license.db: one AccountInfo per row of license_list, addressed by the cp_id and
 * user_id pair.
 */
public class LicenseDb extends LicenseTableSql {

    private Context context = null;
    private String dbPath = null;
    private SQLiteDatabase database = null;

    public LicenseDb(Context c) {
        Logger.log(true, "LicenseDb", "LicenseDb");
        context = c;
        dbPath = StarplayerApplication.getExternalDataPath() + "/cp";
        File file = new File(dbPath);
        if (!file.exists()){
            file.mkdirs();
        }
        // dbPath must be complete before LicenseDbHelper is built, since that inner class reads
        // this field in its constructor.
        dbPath = dbPath + "/license.db";

        database = new LicenseDbHelper(context).getWritableDatabase();

        // Called once the database is open, on every construction and not only when the file is
        // first made.
        StarplayerApplication.createNoMediaFile();
    }

    public void close() {
        if ( database.isOpen() ) {
            database.close();
        }
    }

    private class LicenseDbHelper extends SQLiteOpenHelper {

        private static final int DATABASE_VERSION = 1;

        public LicenseDbHelper(Context context) {
            // Version 1, and onUpgrade only logs, so a version change would keep the existing
            // table unchanged.
            super(context, dbPath, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.log(true, "LicenseDb", "DBHelper >>> onCreate");
            db.execSQL(LicenseTableSql.createTable());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.log(true, "LicenseDb", "DBHelper >>> onUpgrade");
        }
    }

    /**
     * IFNULL turns a stored NULL user_id into '', so a row saved without a user matches the ''
     * that siteArgs passes for a null userId.
     */
    private static final String WHERE_SITE = "cp_id=? AND IFNULL(user_id, '')=?";

    private static String[] siteArgs(String license, String userId) {
        // For example, ("A", null) becomes {"A", ""}, the same arguments as ("A", ""), so both
        // address one row.
        return new String[]{license, (userId == null) ? "" : userId};
    }

    /** Every stored site, in the order they were added. */
    public List<AccountInfo> getAccounts() {
        return query(null, null);
    }

    /** The stored site for this licence and user, or null. */
    public AccountInfo getAccount(String license, String userId) {
        List<AccountInfo> list = query(WHERE_SITE, siteArgs(license, userId));
        return list.isEmpty() ? null : list.get(0);
    }

    /** Updates the row of this licence and user, or adds one. */
    public boolean saveAccount(AccountInfo info) {
        Logger.log(true, "LicenseDb", "saveAccount: " + info.getLicense() + ", " + info.getUserId());
        ContentValues values = new ContentValues();
        values.put("cp_id", info.getLicense());
        values.put("user_id", info.getUserId());
        values.put("service_name", info.getName());
        values.put("app_event", info.getEventKey());
        values.put("launcher_image_path", info.getLogoPath());
        values.put("has_registered_device_id", info.isRegistered() ? 1 : 0);
        values.put("pmp", info.isPmpEnabled() ? 1 : 0);
        String[] args = siteArgs(info.getLicense(), info.getUserId());
        try {
            // Updating first and inserting only when no row matched keeps this method from adding
            // a second row for the same pair; any exception is logged and reported as false.
            if (0 < database.update("license_list", values, WHERE_SITE, args)) {
                return true;
            }
            return -1L < database.insert("license_list", null, values);
        } catch (Exception e) {
            Logger.logException(true, "LicenseDb", e);
            return false;
        }
    }

    public boolean removeAccount(AccountInfo info) {
        String[] args = siteArgs(info.getLicense(), info.getUserId());
        // True only when at least one row matched the pair.
        return 0 < database.delete("license_list", WHERE_SITE, args);
    }

    private List<AccountInfo> query(String selection, String[] selectionArgs) {
        List<AccountInfo> list = new ArrayList<AccountInfo>();
        String[] projection = {"cp_id", "user_id", "service_name", "app_event", "launcher_image_path",
                "has_registered_device_id", "pmp"};
        Cursor cursor = database.query("license_list", projection, selection, selectionArgs, null, null, "row_id");
        while (cursor.moveToNext()) {
            // The constructor takes cp_id and user_id; the other fields are set one by one, with
            // both flags read as true only for 1.
            AccountInfo info = new AccountInfo(cursor.getString(0), cursor.getString(1));
            info.setName(cursor.getString(2));
            info.setEventKey(cursor.getString(3));
            info.setLogoPath(cursor.getString(4));
            info.setRegistered(cursor.getInt(5) == 1);
            info.setPmpEnabled(cursor.getInt(6) == 1);
            list.add(info);
        }
        cursor.close();
        return list;
    }
}
