/*
 * Builds SQL text for the license_list table: one CREATE TABLE statement with every column, and
 * four ALTER TABLE statements that each add one column to an older table. Every method is static,
 * returns a new string and runs no SQL, so the caller decides which statements to execute.
 */
package app.db;

public class LicenseTableSql {

    public static String createTable() {
        // Placeholders are filled by position: the first %s takes the table name and the rest take
        // the 26 column names in the order listed below. A new column therefore needs both a
        // clause and a name at the same position. One name too few makes String.format throw
        // MissingFormatArgumentException, while a surplus name is ignored without error.
        return String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "%s VARCHAR(128) NOT NULL, " +
                        "%s VARCHAR(32) DEFAULT NULL, " +
                        "%s VARCHAR(32) DEFAULT NULL, " +
                        "%s INTEGER  DEFAULT 0, " +
                        "%s VARCHAR(12) DEFAULT NULL, " +
                        "%s VARCHAR(32) DEFAULT NULL, " +
                        "%s VARCHAR(32) DEFAULT NULL, " +
                        "%s VARCHAR(256) DEFAULT NULL, " +
                        "%s VARCHAR(256) DEFAULT NULL, " +
                        "%s VARCHAR(256) DEFAULT NULL, " +
                        "%s VARCHAR(256) DEFAULT NULL, " +
                        "%s INTEGER  DEFAULT 0, " +
                        "%s VARCHAR(256) DEFAULT NULL, " +
                        "%s VARCHAR(32) DEFAULT NULL, " +
                        "%s VARCHAR(256) DEFAULT NULL, " +
                        "%s INTEGER DEFAULT 1, " +                 // enable
                        "%s INTEGER DEFAULT 0, " +                 // mp3_enable
                        "%s INTEGER DEFAULT 0, " +                 // pmp
                        "%s DATETIME DEFAULT NULL, " +
                        "%s VARCHAR(256) DEFAULT NULL, " +
                        "%s VARCHAR(256) DEFAULT NULL, " +
                        "%s INTEGER DEFAULT 0, " +                 // has_fetched_info
                        "%s INTEGER DEFAULT 0, " +                 // has_registered_device_id
                        "%s INTEGER DEFAULT 0, " +                 // force_baseplayer
                        "%s REAL DEFAULT 0);",                     // max_speedrate

                "license_list",
                "row_id",
                "cp_id",
                "user_id",
                "user_password",
                "auto_login",
                "play_type",
                "company_name",
                "service_name",
                "service_domain",
                "service_icon",
                "launcher_image",
                "app_event",
                "error",
                "message",
                "message_type",
                "scms_url",
                "enable",
                "mp3_enable",
                "pmp",
                "updated_date",
                "service_icon_path",
                "launcher_image_path",
                "has_fetched_info",
                "has_registered_device_id",
                "force_baseplayer",
                "max_speedrate");
    }

    /**
     * ALTER TABLE adds the column after all existing ones, and rows already present read 0 in it.
     */
    public static String addMp3EnableColumn() {
        return String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0;",
                "license_list",
                "mp3_enable"
                );
    }

    /**
     * Each ALTER string may run once per table; SQLite rejects a second ADD COLUMN for a name that
     * already exists.
     */
    public static String addForceBaseplayerColumn(){
        return String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0;",
                "license_list",
                "force_baseplayer"
                );
    }

    /**
     * REAL affinity keeps fractions, so a value such as 1.5 is stored as written; existing rows
     * read 0.
     */
    public static String addMaxSpeedrateColumn(){
        return String.format("ALTER TABLE %s ADD COLUMN %s REAL DEFAULT 0;",
                "license_list",
                "max_speedrate"
                );
    }

    /**
     * Existing rows read 1 in the new pmp column, and later inserts that omit pmp also get 1.
     */
    public static String addPmpColumn(){
        return String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 1;",
                "license_list",
                "pmp"
                );
    }
}
