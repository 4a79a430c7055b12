package app.event;

import org.json.JSONException;
import org.json.JSONObject;

import model.AccountInfo;
import util.Logger;

/**
 * Reads the licence server's answer: status 0 valid, 1 refused; the site's name, event server
 * URL and expiry date come with it. Returns null for JSON that does not parse.
 */
public class AuthParser {

    public AccountInfo parse(String json) {
        try {
            JSONObject root = new JSONObject(json);
            AccountInfo info = new AccountInfo();
            info.setStatus(root.getInt("status"));
            info.setName(root.optString("service_name", null));
            info.setEventKey(root.optString("app_event", null));
            info.setExpireDate(root.optString("expire_date", null));
            return info;
        } catch (JSONException e) {
            Logger.logError(true, "AuthParser", e);
            return null;
        }
    }
}
