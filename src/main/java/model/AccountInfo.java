package model;

import android.provider.Settings;

import com.tellalio.vodbox.StarplayerApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import crypto.CryptoUtil;

/**
 * One site: a licence (cp_id) and a user of it, as kept in license_list, plus the licence
 * server's answer (status, expiry date) for the current call.
 */
public class AccountInfo {

    private String license = null;
    private String userId = null;
    private String name = null;
    private String eventKey = null;
    private String logoPath = null;
    private boolean registered = false;
    private boolean pmpEnabled = true;
    private String expireDate = null;
    private int status = -1;

    public AccountInfo() {
    }

    public AccountInfo(String license, String userId) {
        this.license = license;
        this.userId = userId;
    }

    public String getLicense() {
        return license;
    }

    public void setLicenseCode(String license) {
        this.license = license;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The user's content store is kept per site, so its key is the site's licence.
     */
    public String getUserKey() {
        return license;
    }

    /**
     * The device id sent with every event: a digest of the platform ANDROID_ID, derived as
     * AppEventCtrl derives it.
     */
    public String getDeviceId() {
        return CryptoUtil.encode(CryptoUtil.digest(Settings.Secure.getString(
                StarplayerApplication.getAppContext().getContentResolver(), "android_id")));
    }

    /** The service name, or the licence when the site has none. */
    public String getName() {
        return (name != null && name.length() > 0) ? name : license;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The site's event server URL (license_list.app_event). */
    public String getEventKey() {
        return eventKey;
    }

    public void setEventKey(String eventKey) {
        this.eventKey = eventKey;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public boolean isPmpEnabled() {
        return pmpEnabled;
    }

    public void setPmpEnabled(boolean pmpEnabled) {
        this.pmpEnabled = pmpEnabled;
    }

    /** "yyyy-MM-dd HH:mm:ss" as the licence server gives it, or null when unknown. */
    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * True only for a known expiry date that has not passed yet.
     */
    public boolean isLicenseValid() {
        if (expireDate == null) {
            return false;
        }
        try {
            Date expiry = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(expireDate);
            return new Date().before(expiry);
        } catch (ParseException e) {
            return false;
        }
    }
}
