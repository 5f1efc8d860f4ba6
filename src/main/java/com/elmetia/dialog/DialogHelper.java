/*
 * Shows confirm dialogs on the SDK's own dialog layout. The short form passes the SDK's confirm
 * and cancel labels to the full form, which builds the dialog and shows it straight away. The
 * cancelable flag goes to the builder unchanged.
 */
package com.elmetia.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.elmetia.sdk.R;
import com.elmetia.widget.AlertDialogBuilder;

/**
 * Confirm dialogs: the listener hears the confirm button only; cancel just closes.
 */
public class DialogHelper {

    public static void showConfirm(Context context, String title, String message,
            DialogInterface.OnClickListener listener, boolean cancelable) {
        showConfirm(context, title, message, R.string.kt_confirm, R.string.kt_cancel, listener, cancelable);
    }

    public static void showConfirm(Context context, String title, String message, int confirmText,
            int cancelText, DialogInterface.OnClickListener listener, boolean cancelable) {
        new AlertDialogBuilder(context, R.layout.kryptanium_dialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(confirmText, listener)
                .setNegativeButton(cancelText, null)
                .setCancelable(cancelable)
                .show();
    }
}
