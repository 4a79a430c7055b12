/*
 * Builds the CREATE TABLE statement for push_event, the table PushDb reads and writes.
 */
package app.db;

public class PushTableSql {

    public static String createTable() {
        // There is no primary key, so rows are found by matching cp_id and push_id. The first %s
        // takes the table name and the seven names below fill the rest in order.
        return String.format("CREATE TABLE %s (" +
                        "%s VARCHAR(128) NOT NULL, " + // cp_id
                        "%s VARCHAR(32) NOT NULL, " + // push_id
                        "%s VARCHAR(256) DEFAULT NULL, " + // push_url
                        "%s VARCHAR(1024) DEFAULT NULL, " + // push_message
                        "%s VARCHAR(8) DEFAULT NULL, " + // push_type
                        "%s DATETIME DEFAULT NULL, " +
                        "%s VARCHAR(1) DEFAULT 0);", // push_flag

                "push_event",
                "cp_id",
                "push_id",
                "push_url",
                "push_message",
                "push_type",
                "push_access_date",
                "push_flag"
        );
    }

}
