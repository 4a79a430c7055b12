/*
 * Every notification built with it targets the "download" channel. The channel is registered on
 * each construction, and registering an existing id again does not reset settings the user
 * changed.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.tellalio.vodbox.R;

/**
 * Notification.Builder on the app's download channel, which it creates when missing.
 */
public class NotificationBuilder extends Notification.Builder {

    /**
     * The same id goes to super and to the channel below, so notifications land on that channel.
     */
    private static final String CHANNEL_ID = "download";

    public NotificationBuilder(Context context) {
        // This constructor and NotificationChannel exist only from Android 8.0 (API 26) on.
        super(context, CHANNEL_ID);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.notification_channel_download), NotificationManager.IMPORTANCE_DEFAULT));
    }
}
