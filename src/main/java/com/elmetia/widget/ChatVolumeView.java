/*
 * Shows a one-line recording status built from a state, an input level and elapsed seconds, and
 * redraws it whenever any setter changes one of them.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elmetia.sdk.R;

/** What shows while recording: state 0 recording, 1 release to cancel, 2 too short; the level and the seconds. */
public class ChatVolumeView extends TextView {
    private int state;
    private int volume;
    private int seconds;

    public ChatVolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setState(int state) {
        this.state = state;
        show();
    }

    public void setInputVolume(int volume) {
        this.volume = volume;
        show();
    }

    public void setInputTime(int seconds) {
        this.seconds = seconds;
        show();
    }

    public int getState() {
        return state;
    }

    /**
     * Any state other than 1 and 2 shows the recording text. The level gives one bar per full 10,
     * so volume 35 at 5 seconds shows that text, then 5" and |||.
     */
    private void show() {
        int text = state == 1 ? R.string.kt_release_to_cancel : state == 2 ? R.string.kt_record_too_short : R.string.kt_recording;
        setText(getContext().getString(text) + " " + seconds + "\" " + "|".repeat(volume / 10));
    }
}
