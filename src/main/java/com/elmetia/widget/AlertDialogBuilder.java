/*
 * Collects a title, a message, two button labels with their listeners and a cancelable flag
 * through chained setters, and builds nothing until show. show inflates the given layout, fills
 * the four views by id, wires both buttons and shows the dialog. The layout must hold a TextView
 * for each text id and a Button for each button id. Each call to show builds a new dialog from the
 * values held then, so setters called later do not change a dialog already shown.
 */
package com.elmetia.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elmetia.sdk.R;

/**
 * A dialog in the SDK's own look: a layout with a title, a message and two buttons
 * (kt_dialog_title, kt_dialog_message, kt_dialog_negative, kt_dialog_positive). A button closes
 * the dialog and then tells its listener; a part not set stays hidden.
 */
public class AlertDialogBuilder {
    private final Context context;
    private final int layoutId;
    private CharSequence title;
    private CharSequence message;
    private CharSequence positiveText;
    private CharSequence negativeText;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    /**
     * Passed to the dialog in show; when true, Back can close the dialog without either button
     * listener being called.
     */
    private boolean cancelable = true;

    public AlertDialogBuilder(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    public AlertDialogBuilder setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public AlertDialogBuilder setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public AlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        positiveText = text;
        positiveListener = listener;
        return this;
    }

    /**
     * The label is read from resources here, when the button is set, not later in show.
     */
    public AlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        return setPositiveButton(context.getString(textId), listener);
    }

    public AlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        negativeText = text;
        negativeListener = listener;
        return this;
    }

    public AlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        return setNegativeButton(context.getString(textId), listener);
    }

    public AlertDialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /**
     * The no-title feature has to be requested before setContentView, so it comes first.
     */
    public Dialog show() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(layoutId, null);
        setText((TextView) view.findViewById(R.id.kt_dialog_title), title);
        setText((TextView) view.findViewById(R.id.kt_dialog_message), message);
        // A button with no label is hidden by setText but still gets its click handler.
        bindButton(dialog, (Button) view.findViewById(R.id.kt_dialog_positive), positiveText, positiveListener,
                DialogInterface.BUTTON_POSITIVE);
        bindButton(dialog, (Button) view.findViewById(R.id.kt_dialog_negative), negativeText, negativeListener,
                DialogInterface.BUTTON_NEGATIVE);
        dialog.setCancelable(cancelable);
        dialog.setContentView(view);
        dialog.show();
        return dialog;
    }

    /**
     * Serves the buttons too, since Button is a TextView; only null hides the view, and any other
     * text, even an empty one, shows it.
     */
    private static void setText(TextView view, CharSequence text) {
        if (text == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    private static void bindButton(final Dialog dialog, Button button, CharSequence text,
            final DialogInterface.OnClickListener listener, final int which) {
        setText(button, text);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismiss runs before the listener, so the dialog is already closing when the
                // listener runs; which is BUTTON_POSITIVE or BUTTON_NEGATIVE, as show passed it.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }
        });
    }
}
