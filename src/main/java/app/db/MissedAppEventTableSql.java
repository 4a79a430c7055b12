/*
 * Builds SQL text for the missed_app_event table: a CREATE TABLE statement with every column, and
 * seven ALTER TABLE statements that each add one column. MissedAppEventDb runs createTable on a
 * new database and runs a tail of the ALTER statements, in the order they appear here, when
 * upgrading to version 8. Every method is static and returns a new string.
 */
package app.db;

public class MissedAppEventTableSql {

    public static String createTable() {
        // The first %s takes the table name and the other 21 take the names below in order; idx is
        // the autoincrement key. event_url, event, license, user_id and device_id are NOT NULL, so
        // inserts without them fail on a table built here. SQLite gives VARCHAR(n) text affinity
        // and does not enforce n.
        return String.format("CREATE TABLE %s (" +
                        "%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "%s VARCHAR(256) NOT NULL, " +
                        "%s VARCHAR(64) NOT NULL, " +
                        "%s VARCHAR(64) NOT NULL, " +
                        "%s VARCHAR(64) NOT NULL, " +
                        "%s VARCHAR(256) DEFAULT NULL, " +
                        "%s VARCHAR(64) NOT NULL, " +
                        "%s VARCHAR(64) DEFAULT NULL, " +
                        "%s VARCHAR(64) DEFAULT NULL, " +
                        "%s VARCHAR(64) DEFAULT NULL, " +
                        "%s VARCHAR(64) DEFAULT NULL, " +
                        "%s VARCHAR(64) DEFAULT NULL, " +
                        "%s VARCHAR(64) DEFAULT NULL, " +
                        "%s VARCHAR(64) DEFAULT NULL, " +
                        "%s VARCHAR(32) DEFAULT NULL, " +
                        "%s VARCHAR(32) DEFAULT NULL, " +
                        "%s VARCHAR(32) DEFAULT NULL, " +
                        "%s VARCHAR(32) DEFAULT NULL, " +
                        "%s VARCHAR(32) DEFAULT NULL, " +
                        "%s VARCHAR(32) DEFAULT NULL, " +
                        "%s VARCHAR(32) DEFAULT NULL);",

                "missed_app_event",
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
                "begin_content_date");
    }

    /**
     * Each ALTER may run once per table, because SQLite rejects adding a column name that already
     * exists. Rows already present read NULL in the new column.
     */
    public static String addContentDurationColumn() {
        return String.format("ALTER TABLE %s ADD COLUMN %s VARCHAR(32) DEFAULT NULL;",
                "missed_app_event",
                "content_duration");
    }

    public static String addLatestPlaytimeColumn() {
        return String.format("ALTER TABLE %s ADD COLUMN %s VARCHAR(32) DEFAULT NULL;",
                "missed_app_event",
                "latest_playtime");
    }

    /**
     * SQLite cannot add a NOT NULL column with a NULL default, so on an upgraded table license
     * accepts NULL, unlike a table made by createTable.
     */
    public static String addLicenseColumn() {
        return String.format("ALTER TABLE %s ADD COLUMN %s VARCHAR(64) DEFAULT NULL;",
                "missed_app_event",
                "license");
    }

    public static String addDeviceModelColumn() {
        return String.format("ALTER TABLE %s ADD COLUMN %s VARCHAR(64) DEFAULT NULL;",
                "missed_app_event",
                "device_model");
    }

    public static String addSumLatestPlaytimeColumn() {
        return String.format("ALTER TABLE %s ADD COLUMN %s VARCHAR(32) DEFAULT NULL;",
                "missed_app_event",
                "sum_latest_playtime");
    }

    public static String addUserParamColumn() {
        return String.format("ALTER TABLE %s ADD COLUMN %s VARCHAR(256) DEFAULT NULL;",
                "missed_app_event",
                "user_param");
    }

    /**
     * The type width differs from createTable, but since SQLite ignores the width, both forms
     * store the same text.
     */
    public static String addBeginContentDateColumn() {
        return String.format("ALTER TABLE %s ADD COLUMN %s VARCHAR(256) DEFAULT NULL;",
                "missed_app_event",
                "begin_content_date");
    }
}
