/*
 * Plays one video in a VideoView inside a black frame that fills a vertical column, which
 * subclasses can add views below. getVideoUrl prefers a KTVideo in the extras over the intent's
 * "url" extra. createContentView builds videoView and initViews then starts playback. onPause
 * saves the position and pauses, onResume seeks back and restarts, and onDestroy stops playback.
 */
package com.elmetia.video.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.elmetia.fragment.BaseFragment;
import com.elmetia.model.KTVideo;

import java.util.HashMap;

/**
 * Plays a video: the KTVideo of the extra "KTVideo", or the intent's "url". The video plays from
 * when the page is built, pauses with the game and stops when the page goes.
 */
public class VideoPlayerPage extends BaseFragment {
    protected VideoView videoView;
    /**
     * The playback position in milliseconds, saved by onPause and restored by onResume.
     */
    private int position;

    public VideoPlayerPage(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
    }

    /** The URL to play, or null. */
    protected String getVideoUrl() {
        HashMap<String, Object> extra = getExtraParams();
        Object video = extra == null ? null : extra.get("KTVideo");
        if (video instanceof KTVideo) {
            return ((KTVideo) video).getPlayUrl();
        }
        return getIntent() == null ? null : getIntent().getStringExtra("url");
    }

    @Override
    protected View createContentView(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(0xff000000);
        videoView = new VideoView(context);
        frame.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Height 0 with weight 1 gives the frame the column's leftover height, so views added
        // below keep their own height.
        column.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return column;
    }

    @Override
    protected void initViews(Context context, View view) {
        String url = getVideoUrl();
        // Without a URL, no controller or source is set, and onResume also skips starting.
        if (url == null) {
            return;
        }
        MediaController controller = new MediaController(context);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
        if (videoView != null) {
            position = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        // The URL is checked again here so that a page without a video never calls start.
        if (videoView != null && getVideoUrl() != null) {
            videoView.seekTo(position);
            videoView.start();
        }
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }
}
