package com.elmetia.core.base;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elmetia.fragment.BaseFragment;
import com.elmetia.sdk.R;
import com.kryptanium.util.KeyboardUtils;

import java.util.HashMap;

/**
 * A text box with a send button, shown as the page of an input panel. Send gives the listener the
 * text (when there is any) and empties the box. The param "maxLength" caps the text.
 */
public class InputPanel extends BaseFragment {

    public interface Listener {
        void onSend(String text);
    }

    private final Listener listener;
    private final int maxLength;
    private EditText input;

    public InputPanel(Context context, HashMap<String, Object> params, Listener listener) {
        super(context, null, params);
        this.listener = listener;
        Object max = params == null ? null : params.get("maxLength");
        this.maxLength = max instanceof Integer ? (Integer) max : 0;
    }

    @Override
    protected View createContentView(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        input = new EditText(context);
        if (maxLength > 0) {
            input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        }
        row.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button send = new Button(context);
        send.setText(R.string.kt_send);
        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String text = input.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    input.setText("");
                    listener.onSend(text);
                }
            }
        });
        row.addView(send, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    public void setHint(String hint) {
        getContentView();
        input.setHint(hint);
    }

    /** Shows the box and brings up the keyboard for it. */
    public void showInput() {
        getContentView().setVisibility(View.VISIBLE);
        input.requestFocus();
        KeyboardUtils.showKeyboard(getContext());
    }

    /** Takes the keyboard away from the box. */
    public void hideInput() {
        getContentView();
        input.clearFocus();
        KeyboardUtils.hideKeyboard(input);
    }
}
