package com.privenex.kineticscroll.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Message dialogs shown over an activity. Nothing is shown once the activity is gone or finishing.
 */
public class MsgDialog {

    /**
     * An error message with an OK button.
     */
    public static void alertError(Activity activity, String msg) {
        if (activity == null || activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * An error message whose button, labelled btnMsg, runs action; cancel only closes it.
     */
    public static void alertError(Activity activity, String msg, String btnMsg, final Runnable action) {
        if (activity == null || activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setPositiveButton(btnMsg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        action.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
