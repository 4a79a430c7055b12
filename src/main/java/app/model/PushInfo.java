/*
 * Holds the seven text fields of one push record, each read and written through its own getter and
 * setter with no checks.
 */
package app.model;

/**
 * One row of push_event.
 */
public class PushInfo {

    /**
     * Every field starts as null, including the access date and flag, which are kept as strings
     * rather than parsed, so callers must allow for null in any value never set.
     */
    private String cpId = null;
    private String pushId = null;
    private String pushUrl = null;
    private String pushMessage = null;
    private String pushType = null;
    private String pushAccessDate = null;
    private String pushFlag = null;

    public String getCpId() {
        return cpId;
    }

    public void setCpId(String cpId) {
        this.cpId = cpId;
    }

    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public void setPushUrl(String pushUrl) {
        this.pushUrl = pushUrl;
    }

    public String getPushMessage() {
        return pushMessage;
    }

    public void setPushMessage(String pushMessage) {
        this.pushMessage = pushMessage;
    }

    public String getPushType() {
        return pushType;
    }

    public void setPushType(String pushType) {
        this.pushType = pushType;
    }

    public String getPushAccessDate() {
        return pushAccessDate;
    }

    public void setPushAccessDate(String pushAccessDate) {
        this.pushAccessDate = pushAccessDate;
    }

    public String getPushFlag() {
        return pushFlag;
    }

    public void setPushFlag(String pushFlag) {
        this.pushFlag = pushFlag;
    }
}
