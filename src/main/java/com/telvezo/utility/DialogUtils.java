/*
 * Shows a one-button alert whose OK reports back through AlertYesNoListener.onYesClick with the
 * caller's from tag; onNoClick is never called here.
 */
package com.telvezo.utility;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class DialogUtils {

    public static void showOKAlert(Activity activity, final String from, String message, boolean cancelable, final AlertYesNoListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        // When false, Back and outside taps cannot dismiss it, which leaves OK as the only way
        // out.
        builder.setCancelable(cancelable);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onYesClick(from);
            }
        });
        builder.show();
    }
}
