/*
 * Wraps ConnectionDetector in a one-call network check and builds AlertDialogs whose outcomes go
 * to a DialogHandler. Both dialog methods start from createDialog, which sets the message, the OK
 * button and the cancel listener. The two-button variant adds a Cancel button before showing.
 */
package com.garrobex.mobile.android.autoblog360.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Network check and the error dialogs the screens show.
 */
public class UiUtils {

    public static boolean isNetworkConnectionAvailable(Context context) {
        return new ConnectionDetector(context).isConnectingToInternet();
    }

    /**
     * One OK button, which calls handleResponse; cancelling the dialog calls cancel.
     */
    public static void showErrorDialog(Context context, String message, final DialogHandler handler) {
        // Shown at once, so it needs an activity context and the UI thread.
        createDialog(context, message, handler).show();
    }

    /**
     * OK retries through handleResponse; Cancel, or cancelling the dialog, calls cancel.
     */
    public static void showTwoButtonErrorDialog(Context context, String message, final DialogHandler handler) {
        createDialog(context, message, handler)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Pressing the button dismisses the dialog rather than cancelling it, so
                        // onCancel does not also fire and cancel runs once.
                        handler.cancel();
                    }
                })
                .show();
    }

    private static AlertDialog.Builder createDialog(Context context, String message, final DialogHandler handler) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.handleResponse();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Runs on the back key or any other cancel, never for button clicks.
                        handler.cancel();
                    }
                });
    }
}
