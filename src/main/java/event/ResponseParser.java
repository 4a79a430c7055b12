/*
 * Parses an event-server JSON reply into a ResponseItem. The item's fields have no setters and are
 * private to the nested class, so only parse, as the enclosing class, can fill them.
 */
package event;

import org.json.JSONException;
import org.json.JSONObject;

import util.Logger;

/**
 * Reads an event server answer: {"code":0,"message":"...","key":"...","url":"...","status":0,
 * "ratio":0}. Only code is required. Returns null for input that does not parse.
 */
public class ResponseParser {

    /**
     * Read-only to callers: it exposes only getters, and every value comes from parse.
     */
    public static class ResponseItem {
        private int code;
        private String message;
        private String key;
        private String url;
        private int status;
        private float ratio;

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public String getKey() {
            return key;
        }

        public String getUrl() {
            return url;
        }

        public int getStatus() {
            return status;
        }

        public float getRatio() {
            return ratio;
        }
    }

    public ResponseItem parse(String response) {
        // Null input returns null without logging, unlike malformed JSON, which is logged.
        if (response == null) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(response);
            ResponseItem item = new ResponseItem();
            // getInt throws JSONException when code is missing or not a number, so such a reply
            // yields null.
            item.code = root.getInt("code");
            // An absent key leaves the field null instead of an empty string.
            item.message = root.optString("message", null);
            item.key = root.optString("key", null);
            item.url = root.optString("url", null);
            // A missing status or ratio defaults to 0, so callers cannot tell "absent" from a real
            // 0.
            item.status = root.optInt("status", 0);
            item.ratio = (float) root.optDouble("ratio", 0);
            return item;
        } catch (JSONException e) {
            Logger.logError(true, "ResponseParser", e);
            return null;
        }
    }
}
