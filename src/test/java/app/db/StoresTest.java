/*
 * Exercises the app's SQLite stores under Robolectric, with a fresh application for each test.
 * Missed-event rows are written through a helper that fills every field and read back as flat
 * key/value arrays, which are compared with SAMPLE. Older schema files are made by stripping
 * columns out of the current CREATE text and stamping a version, and the current store is then
 * opened on them so that its upgrade must run. Push entries and site records are checked through
 * their add, read, update and remove calls, where a boolean result tells whether a row was
 * affected.
 */
package app.db;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContentValues;
import android.database.*;
import android.database.sqlite.SQLiteDatabase;

import com.tellalio.vodbox.Device;
import com.tellalio.vodbox.StarplayerApplication;

import java.io.File;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.PushInfo;
import model.AccountInfo;

/** The app's stores: kept events, push entries and sites, including files of older versions. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    /**
     * Three timestamps in ascending order; a full sample row uses the second as its date and the
     * first as its begin date.
     */
    private static final String D1 = "2024-01-01 09:00:00", D2 = "2024-01-02 10:00:00", D3 = "2024-01-03 10:00:00";

    /**
     * What a full row's params read back as: key at each even index and its value at the following
     * odd index, in the store's fixed order, ending with online "no", which the store adds itself.
     */
    private static final String[] SAMPLE = {"event", "end_content", "license", "LIC01", "user_id", "u", "user_param", "p",
            "device_id", "d", "device_model", "m", "os_version", "Android 15", "app_version", "1.0.0", "state", "normal",
            "content_id", "c1", "content_url", "http://cdn.example/c1.mp4", "play_type", "streaming",
            "play_time", "120", "play_time2", "45", "latest_playtime", "30", "latest_playtime2", "10",
            "sum_latest_playtime", "300", "sum_latest_playtime2", "400", "current_position", "60", "content_duration", "90",
            "date", D2, "begin_content_date", D1, "play_ratio", "0.5", "online", "no"};

    private Application app;

    @Before
    public void setUp() {
        // Each store below is opened on the application that Device.setUp returns.
        app = Device.setUp();
    }

    /**
     * pairs=false leaves the three second-part values and play_ratio null; the arguments list
     * play_time, latest_playtime and sum_latest_playtime before their second parts, yet the stored
     * params pair each one with its partner, as SAMPLE shows.
     */
    private static boolean add(MissedAppEventDb db, String contentId, String date, boolean pairs) {
        return db.addMissedAppEvent("http://events.example/e", "end_content", "LIC01", "u", "p", "d", "m", "Android 15",
                "1.0.0", "normal", contentId, "http://cdn.example/" + contentId + ".mp4", "streaming",
                "120", "30", "300", pairs ? "45" : null, pairs ? "10" : null, pairs ? "400" : null, "60", "90", date,
                D1, pairs ? "0.5" : null);
    }

    /**
     * Deletes any previous database at the path before returning it, so each loop pass starts
     * without a file; mkdirs creates the cp folder when it is absent.
     */
    private static File dbFile(String name) {
        File file = new File(StarplayerApplication.getExternalDataPath() + "/cp/" + name);
        file.getParentFile().mkdirs();
        // deleteDatabase also removes the journal files beside the main file, so no stale state
        // survives.
        SQLiteDatabase.deleteDatabase(file);
        return file;
    }

    @Test
    public void missedEventsAreAddedListedRemovedAndDated() {
        MissedAppEventDb db = new MissedAppEventDb(app);
        assertTrue(add(db, "c1", D2, true));
        assertTrue(add(db, "c1", D3, false));
        assertTrue(add(db, "c2", "2023-12-31 10:00:00", true));
        List<Map<String, Object>> rows = db.getMissedAppEvents();
        assertEquals(3, rows.size());
        assertEquals("http://events.example/e", rows.get(0).get("event_url"));
        // Rows come back in insertion order, so row 0 is the first c1 row, which was added with
        // the second date.
        assertArrayEquals(SAMPLE, (String[]) rows.get(0).get("params"));
        // a value kept without its second part reads back with none
        List<String> single = Arrays.asList((String[]) rows.get(1).get("params"));
        // Index 24 is play_time because twelve key/value pairs come before it in the layout.
        assertEquals(Arrays.asList("play_time", "120", "play_time2", null), single.subList(24, 28));
        assertEquals(Arrays.asList("begin_content_date", D1, "play_ratio", null), single.subList(42, 46));

        // Max and min are scoped to event, licence and content, so the c2 row's earlier date does
        // not count here.
        assertEquals(D3, db.getMaxDate("end_content", "LIC01", "c1"));
        assertEquals(D2, db.getMinDate("end_content", "LIC01", "c1"));
        // A licence with no rows gives null.
        assertNull(db.getMinDate("end_content", "LIC02", "c1"));

        int idx = (Integer) rows.get(0).get("idx");
        // Removal reports whether a row was deleted, so repeating it with the same idx returns
        // false.
        assertTrue(db.removeMissedAppEvent(idx));
        assertFalse(db.removeMissedAppEvent(idx));
        assertEquals(2, db.getMissedAppEvents().size());
        // Once the row with the second date is gone, the remaining c1 row with the third date is
        // both minimum and maximum.
        assertEquals(D3, db.getMinDate("end_content", "LIC01", "c1"));
        db.close();
    }

    /**
     * Each pass builds a file shaped like schema version v, then the current store must upgrade
     * it, accept a full row and return it unchanged.
     */
    @Test
    public void missedEventFileOfEachOlderVersionGetsItsColumns() {
        // the columns that versions 2..8 added, in order: a file of version v lacks those from v + 1 on
        List<String> later = Arrays.asList("content_duration", "latest_playtime", "license", "device_model",
                "sum_latest_playtime", "user_param", "begin_content_date");
        // Version 1 lacks all seven later columns and version 7 lacks only begin_content_date; the
        // current version is never built here.
        for (int version = 1; version <= 7; version++) {
            File file = dbFile("app_event.db");
            String sql = MissedAppEventTableSql.createTable();
            for (String column : later.subList(version - 1, later.size())) {
                // The pattern covers both the NOT NULL and DEFAULT NULL forms at any VARCHAR
                // length; replaceFirst expects each column to appear once in the CREATE text.
                sql = sql.replaceFirst(", " + column + " VARCHAR\\(\\d+\\) (NOT NULL|DEFAULT NULL)", "");
            }
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            old.execSQL(sql);
            // Recording v as the file's user_version is what lets the store that opens it next see
            // an old schema rather than a new file.
            old.setVersion(version);
            old.close();

            MissedAppEventDb db = new MissedAppEventDb(app);
            assertTrue("version " + version, add(db, "c1", D2, true));
            // Full equality with SAMPLE shows that every column added during the upgrade exists
            // and holds its value.
            assertArrayEquals("version " + version, SAMPLE, (String[]) db.getMissedAppEvents().get(0).get("params"));
            db.close();
        }
    }

    @Test
    public void pushEntryIsAddedReadFlaggedAndRemoved() {
        PushDb db = new PushDb(app);
        PushInfo push = new PushInfo();
        push.setCpId("LIC01");
        push.setPushId("7");
        push.setPushUrl("http://push.example/7");
        push.setPushMessage("New lecture");
        push.setPushType("url");
        push.setPushAccessDate(D2);
        // The flag starts at "0" so the update below can be seen to change it.
        push.setPushFlag("0");
        assertTrue(db.addPushInfo(push));

        PushInfo read = db.getPushInfo("LIC01", "7");
        assertEquals(Arrays.asList("LIC01", "7", "http://push.example/7", "New lecture", "url", D2, "0"),
                Arrays.asList(read.getCpId(), read.getPushId(), read.getPushUrl(), read.getPushMessage(), read.getPushType(),
                        read.getPushAccessDate(), read.getPushFlag()));
        // The update reports whether a matching row existed; push id 8 was never added, so that
        // call returns false.
        assertTrue(db.updatePushFlag("LIC01", "7", "1"));
        assertFalse(db.updatePushFlag("LIC01", "8", "1"));
        assertEquals("1", db.getPushInfo("LIC01", "7").getPushFlag());
        // After removal a read gives null and a second removal returns false.
        assertTrue(db.removePush("LIC01", "7"));
        assertNull(db.getPushInfo("LIC01", "7"));
        assertFalse(db.removePush("LIC01", "7"));
        db.close();
    }

    @Test
    public void siteIsSavedAndReadBack() {
        AccountInfo site = new AccountInfo("LIC01", "user1");
        site.setName("Campus");
        site.setEventKey("http://events.example/e");
        site.setLogoPath("/logo.png");
        site.setPmpEnabled(false);
        StarplayerApplication.setAuthInfo(site);
        // Expected to mark the current site as registered, which isRegistered checks below.
        StarplayerApplication.registerDeviceId(true);
        // saving again, also for a site without a user, updates its row
        StarplayerApplication.setAuthInfo(new AccountInfo("LIC02", null));
        AccountInfo noUser = new AccountInfo("LIC02", null);
        noUser.setName("Library");
        // Saving the same licence a second time with no user replaces the earlier nameless entry,
        // so Library is listed only once.
        StarplayerApplication.setAuthInfo(noUser);

        AccountInfo read = StarplayerApplication.loadAuthInfo("LIC01", "user1");
        assertEquals(Arrays.asList("LIC01", "user1", "Campus", "http://events.example/e", "/logo.png"),
                Arrays.asList(read.getLicense(), read.getUserId(), read.getName(), read.getEventKey(), read.getLogoPath()));
        assertTrue(read.isRegistered());
        assertFalse(read.isPmpEnabled());
        List<String> names = new ArrayList<>();
        for (AccountInfo info : StarplayerApplication.getAuthListWithContents()) {
            names.add(info.getName());
        }
        // Sites come back in the order first saved, each licence and user pair once.
        assertEquals(Arrays.asList("Campus", "Library"), names);
    }

    /**
     * Each case rebuilds a license table without one column, inserts an old row, applies that
     * column's ALTER statement to see the default the row gets, and then opens the store on the
     * file.
     */
    @Test
    public void eachSiteAddColumnStatementAppliesToAnOlderTable() {
        // column, statement, what a row that was there before reads back
        String[][] cases = {
                {"mp3_enable", LicenseTableSql.addMp3EnableColumn(), "INTEGER 0"},
                {"force_baseplayer", LicenseTableSql.addForceBaseplayerColumn(), "INTEGER 0"},
                {"max_speedrate", LicenseTableSql.addMaxSpeedrateColumn(), "REAL 0.0"},
                {"pmp", LicenseTableSql.addPmpColumn(), "INTEGER 1"}};
        for (String[] c : cases) {
            File file = dbFile("license.db");
            // Strips ", column TYPE DEFAULT n" from the current CREATE text, leaving the table as
            // it was before that column existed.
            String sql = LicenseTableSql.createTable().replaceFirst(", " + c[0] + " [A-Z]+ +DEFAULT \\d+", "");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            old.execSQL(sql);
            // Only cp_id and user_id are set, so every other column of the row keeps its default.
            old.setVersion(1);
            ContentValues row = new ContentValues();
            row.put("cp_id", "LIC01");
            row.put("user_id", "user1");
            old.insert("license_list", null, row);

            old.execSQL(c[1]);
            Cursor cursor = old.query("license_list", new String[]{c[0]}, null, null, null, null, null);
            assertTrue(cursor.moveToFirst());
            // Printing the storage type beside the value catches a default stored with the wrong
            // type; max_speedrate must read "REAL 0.0" and pmp must read "INTEGER 1".
            int type = cursor.getType(0);
            assertEquals(c[0], c[2], type == Cursor.FIELD_TYPE_FLOAT ? "REAL " + cursor.getDouble(0)
                    : type == Cursor.FIELD_TYPE_INTEGER ? "INTEGER " + cursor.getLong(0) : "type " + type);
            cursor.close();
            old.close();

            LicenseDb store = new LicenseDb(app);
            // pmp is the only column that defaults to 1, so isPmpEnabled must be true in that case
            // and false in the other three.
            assertEquals(c[0], c[0].equals("pmp"), store.getAccount("LIC01", "user1").isPmpEnabled());
            store.close();
        }
    }
}
