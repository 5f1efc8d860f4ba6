package com.elmetia.core.base;

import android.content.Context;
import android.widget.EditText;

/** The text field an expression panel writes into, with its lines shown at least and at most. */
public class EditTextHelper {
    private final EditText editText;

    public EditTextHelper(Context context, EditText editText, int minLines, int maxLines) {
        this.editText = editText;
        editText.setMinLines(minLines);
        editText.setMaxLines(maxLines);
    }

    public EditText getEditText() {
        return editText;
    }
}
