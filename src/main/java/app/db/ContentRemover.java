/*
 * Keeps one user's content records in an SQLite table named contents, inside a folder built from
 * the external data path, the user key and the user id, and creates that folder's download and
 * thumbnail subfolders. The constructor opens the database for writing and holds it until close();
 * every other method works on that handle, so none may be called after close(). Reads go through
 * query(), which turns each cursor row into a Content by column position. Each single-field change
 * goes through update(), keyed by content_id.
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
import java.util.Date;
import java.util.List;

import model.Content;
import util.Logger;

/**
 * One site user's content store, content.db, with its download and thumbnail folders, all under
 * the external data path. A record is addressed by its content id.
 */
public class ContentRemover {

    /**
     * Column order here fixes the cursor indexes read in query(): index 0 is content_id, 14
     * expired_date and 18 deleted. Adding or reordering a column means shifting every getX(n) call
     * there to match.
     */
    private static final String[] COLUMNS = {"content_id", "title", "url", "media_key", "file_name",
            "local_path", "category_id", "group_name", "cc_url", "thumbnail_path", "download_status",
            "total_size", "downloaded_size", "duration", "expired_date", "limit_term",
            "last_play_position", "total_play_time", "deleted"};

    private String rootPath = null;
    private SQLiteDatabase database = null;

    public ContentRemover(Context context, String userId, String userKey) {
        Logger.log(true, "ContentRemover", "ContentRemover: " + userId);
        // For example, with userKey k and userId u the root ends in /contents/k/u, and the
        // database file is that root plus /content.db.
        rootPath = StarplayerApplication.getExternalDataPath() + "/contents/" + userKey + "/" + userId;
        // mkdirs creates missing parents too, so these calls also create the root folder that the
        // database file needs before it is opened below.
        new File(getDownloadRoot()).mkdirs();
        new File(getThumbnailDir()).mkdirs();
        // The first open runs ContentDbHelper.onCreate to build the table; later opens reuse the
        // existing file.
        database = new ContentDbHelper(context, rootPath + "/content.db").getWritableDatabase();
    }

    public void close() {
        // The guard makes a second close() do nothing.
        if ( database.isOpen() ) {
            database.close();
        }
    }

    private static class ContentDbHelper extends SQLiteOpenHelper {

        public ContentDbHelper(Context context, String path) {
            // Version 1 with no cursor factory; since onUpgrade is empty, raising this number
            // would leave an existing table as it is.
            super(context, path, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // content_id is the primary key, so a second insert with the same id fails. Columns
            // not given on insert take the defaults here, such as download_status 'waiting' and
            // zeros for sizes and play counters, while expired_date stays NULL.
            db.execSQL("CREATE TABLE contents (content_id VARCHAR(128) PRIMARY KEY, title VARCHAR(256), " +
                    "url VARCHAR(1024), media_key VARCHAR(256), file_name VARCHAR(256), local_path VARCHAR(1024), " +
                    "category_id VARCHAR(1024), group_name VARCHAR(256), cc_url VARCHAR(1024), " +
                    "thumbnail_path VARCHAR(1024), download_status VARCHAR(16) DEFAULT 'waiting', " +
                    "total_size INTEGER DEFAULT 0, downloaded_size INTEGER DEFAULT 0, duration INTEGER DEFAULT 0, " +
                    "expired_date INTEGER DEFAULT NULL, limit_term INTEGER DEFAULT 0, " +
                    "last_play_position INTEGER DEFAULT 0, total_play_time INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public String getDownloadRoot() {
        return rootPath + "/download";
    }

    public String getThumbnailDir() {
        return rootPath + "/thumbnail";
    }

    /** Adds the content as it stands; false when its id is already stored. */
    public boolean addContent(Content content) {
        ContentValues values = new ContentValues();
        values.put("content_id", content.getId());
        values.put("title", content.getTitle());
        values.put("url", content.getUrl());
        values.put("media_key", content.getMediaKey());
        values.put("file_name", content.getFileName());
        values.put("local_path", content.getLocalPath());
        values.put("category_id", content.getCategoryId());
        values.put("group_name", content.getGroupName());
        values.put("cc_url", content.getCcUrl());
        values.put("thumbnail_path", content.getThumbnailPath());
        values.put("download_status", content.getDownloadStatus());
        values.put("total_size", content.getTotalSize());
        values.put("downloaded_size", content.getDownloadedSize());
        values.put("duration", content.getDuration());
        // Stored as epoch milliseconds, or NULL when there is no date.
        values.put("expired_date", (content.getExpiredDate() == null) ? null : content.getExpiredDate().getTime());
        values.put("limit_term", content.getLimitTerm());
        values.put("last_play_position", content.getLastPlayPosition());
        values.put("total_play_time", content.getTotalPlayTime());
        values.put("deleted", content.isDeleted() ? 1 : 0);
        // insert returns -1 on failure, including a clash on the content_id primary key, so a
        // duplicate id gives false and leaves the stored record unchanged.
        return -1L < database.insert("contents", null, values);
    }

    public Content getContent(String id) {
        // The id is bound as an argument rather than spliced into the SQL text; because content_id
        // is the primary key, the list has at most one entry.
        List<Content> list = query("content_id=?", new String[]{id});
        return list.isEmpty() ? null : list.get(0);
    }

    /** Every record, whatever its status, in the order they were added. */
    public List<Content> getContents() {
        return query(null, null);
    }

    /** Drops the record and its file; true when a record was removed. */
    public boolean deleteContent(String id) {
        // Reading the record first supplies the local file path; an unknown id returns false
        // before anything is touched.
        Content content = getContent(id);
        if (content == null) {
            return false;
        }
        if (content.getLocalPath() != null) {
            // The file is removed before the row, and the row is removed whether or not
            // File.delete succeeded.
            new File(content.getLocalPath()).delete();
        }
        return 0 < database.delete("contents", "content_id=?", new String[]{id});
    }

    /**
     * Each updateX method changes one column and returns update()'s answer, which is false when no
     * record has that id.
     */
    public boolean updateTotalSize(String id, long size) {
        ContentValues values = new ContentValues();
        values.put("total_size", size);
        return update(id, values);
    }

    public boolean updateDownloadedBytes(String id, long bytes) {
        ContentValues values = new ContentValues();
        values.put("downloaded_size", bytes);
        return update(id, values);
    }

    public boolean updateStatus(String id, String status) {
        ContentValues values = new ContentValues();
        values.put("download_status", status);
        return update(id, values);
    }

    public boolean updateLocalPath(String id, String path) {
        ContentValues values = new ContentValues();
        values.put("local_path", path);
        return update(id, values);
    }

    /** The content URL that the event server handed back for this content. */
    public boolean updateCcPath(String id, String path) {
        ContentValues values = new ContentValues();
        values.put("category_id", path);
        return update(id, values);
    }

    public boolean updateDuration(String id, long duration) {
        ContentValues values = new ContentValues();
        values.put("duration", duration);
        return update(id, values);
    }

    private boolean update(String id, ContentValues values) {
        // update returns the number of rows changed; matching on the primary key, that is 0 or 1.
        return 0 < database.update("contents", values, "content_id=?", new String[]{id});
    }

    /**
     * A null selection with null args reads the whole table, which is how getContents() gets every
     * record.
     */
    private List<Content> query(String selection, String[] selectionArgs) {
        List<Content> list = new ArrayList<Content>();
        Cursor cursor = database.query("contents", COLUMNS, selection, selectionArgs, null, null, "rowid");
        while (cursor.moveToNext()) {
            Content content = new Content();
            content.setId(cursor.getString(0));
            content.setTitle(cursor.getString(1));
            content.setUrl(cursor.getString(2));
            content.setMediaKey(cursor.getString(3));
            content.setFileName(cursor.getString(4));
            content.setLocalPath(cursor.getString(5));
            content.setCategoryId(cursor.getString(6));
            content.setGroupName(cursor.getString(7));
            content.setCcUrl(cursor.getString(8));
            content.setThumbnailPath(cursor.getString(9));
            content.setDownloadStatus(cursor.getString(10));
            content.setTotalSize(cursor.getLong(11));
            content.setDownloadedSize(cursor.getLong(12));
            content.setDuration(cursor.getLong(13));
            // getLong cannot tell NULL from a number, so isNull is checked first and a missing
            // expiry stays a null Date.
            content.setExpiredDate(cursor.isNull(14) ? null : new Date(cursor.getLong(14)));
            content.setLimitTerm(cursor.getLong(15));
            content.setLastPlayPosition(cursor.getLong(16));
            content.setTotalPlayTime(cursor.getLong(17));
            content.setDeleted(cursor.getInt(18) == 1);
            list.add(content);
        }
        // All rows are copied into Content objects before the cursor is closed, so the returned
        // list does not depend on the cursor afterwards.
        cursor.close();
        return list;
    }
}
