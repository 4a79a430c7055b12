/*
 * Builds an ActionInfo from the JSON object's required action and optional user_id, then adds one
 * Content per entry of the optional contents array. Absent fields are given null, 0 or -1.
 */
package app.event;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import model.ActionInfo;
import model.Content;
import util.Logger;

/**
 * Reads the JSON of an external call into a ActionInfo. The call's referer becomes each
 * content's media key. Returns null for JSON that does not parse.
 */
public class UrlParser {

    public ActionInfo parse(String json, String referer, String appName) {
        try {
            JSONObject root = new JSONObject(json);
            ActionInfo task = new ActionInfo(root.getString("action"), root.optString("user_id", null));
            JSONArray contents = root.optJSONArray("contents");
            // A missing contents array adds no contents and does not fail the parse.
            for (int i = 0; contents != null && i < contents.length(); i++) {
                JSONObject item = contents.getJSONObject(i);
                Content content = new Content();
                // content_id is required: an entry without it throws JSONException, and the whole
                // parse returns null rather than skipping that entry.
                content.setId(item.getString("content_id"));
                content.setTitle(item.optString("title", null));
                content.setUrl(item.optString("url", null));
                content.setFileName(item.optString("file_name", null));
                content.setCategoryId(item.optString("category_id", null));
                content.setGroupName(item.optString("group_name", null));
                content.setCcUrl(item.optString("cc_url", null));
                content.setCcId(item.optString("cc_id", null));
                content.setSdUrl(item.optString("sd_url", null));
                content.setSdFileName(item.optString("sd_file_name", null));
                content.setOption(item.optString("option", null));
                content.setLimitTerm(item.optLong("limit_term", 0));
                // -1 stands for a position the service did not send, unlike limit_term, which
                // falls back to 0.
                content.setSvcLastPlayPosition(item.optLong("last_play_position", -1));
                if (item.has("expired_date")) {
                    // The date must match this exact pattern, read in the US locale; a mismatch
                    // raises ParseException, which also makes the whole parse return null.
                    content.setExpiredDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                            .parse(item.getString("expired_date")));
                }
                content.setMediaKey(referer);
                task.getContents().add(content);
            }
            return task;
        } catch (JSONException e) {
            Logger.logError(true, "UrlParser", e);
        } catch (ParseException e) {
            Logger.logError(true, "UrlParser", e);
        }
        return null;
    }
}
