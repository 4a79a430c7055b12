package model;

import java.util.ArrayList;
import java.util.List;

/**
 * What an external call asks for: the action ("streaming", "download", "lecture" ...), the user
 * and the contents it names.
 */
public class ActionInfo {

    private String action = null;
    private String userId = null;
    private List<Content> contents = new ArrayList<Content>();

    public ActionInfo(String action, String userId) {
        this.action = action;
        this.userId = userId;
    }

    public String getAction() {
        return action;
    }

    public String getUserId() {
        return userId;
    }

    public List<Content> getContents() {
        return contents;
    }
}
