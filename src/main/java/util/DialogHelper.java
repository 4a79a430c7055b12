/*
 * Builds and at once shows a platform alert dialog with an OK button and, on request, a cancel
 * button, returning the live dialog so the caller can dismiss it later. The id overload resolves
 * resources and hands off to the string overload, which does all the building.
 */
package util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Message dialogs. A title id 0 or a null title shows none; withCancel adds a cancel button.
 */
public class DialogHelper {

    public static AlertDialog showDialog(Context context, boolean cancelable, int titleId, int messageId,
                                         DialogInterface.OnClickListener okListener,
                                         boolean withCancel, DialogInterface.OnClickListener cancelListener) {
        // Only the title treats 0 as absent; messageId is always resolved, so it must name a real
        // string resource or getString throws.
        return showDialog(context, cancelable, (titleId == 0) ? null : context.getString(titleId),
                context.getString(messageId), okListener, withCancel, cancelListener);
    }

    public static AlertDialog showDialog(Context context, boolean cancelable, String title, String message,
                                         DialogInterface.OnClickListener okListener,
                                         boolean withCancel, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        // Both button labels come from the platform's own strings, so they follow the device
        // language rather than app resources.
        builder.setPositiveButton(android.R.string.ok, okListener);
        if (withCancel) {
            builder.setNegativeButton(android.R.string.cancel, cancelListener);
        }
        // show() creates and displays the dialog in one step.
        return builder.show();
    }
}
