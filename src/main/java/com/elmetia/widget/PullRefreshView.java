/*
 * Wraps a scrolling child and turns a downward drag from the child's top into a growing header
 * above it. The scrolling child is the second child, after the header that the constructor adds.
 * onInterceptTouchEvent records where each gesture starts and takes over the stream once the
 * finger moves more than the touch slop downward while the content is at its top. onTouchEvent
 * then sizes the header to half the drag. On release it either starts a refresh at the threshold
 * height or collapses the header. The refreshing flag blocks new pulls until onRefreshComplete
 * clears it.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.sdk.R;

/**
 * Holds a list: pulled down while the list is at its top, it shows a header, and let go far
 * enough it tells its listener to refresh and shows that it is refreshing until
 * onRefreshComplete. It does nothing while disabled.
 */
public class PullRefreshView extends LinearLayout {

    public interface Listener {
        void onRefresh(PullRefreshView view);
    }

    private final TextView header;
    private final int touchSlop;
    /**
     * Release distance in pixels, 60 dp scaled by density; at density 2.0 this is 120 px, so the
     * finger must travel 240 px because the drag is halved.
     */
    private final int threshold;
    private Listener listener;
    /**
     * True from a release past the threshold until onRefreshComplete; while it holds,
     * onInterceptTouchEvent ignores all touches.
     */
    private boolean refreshing;
    /**
     * Set once onInterceptTouchEvent decides this gesture is a pull; onTouchEvent resizes the
     * header only while it holds.
     */
    private boolean pulling;
    private float downY;

    public PullRefreshView(Context context) {
        this(context, null);
    }

    public PullRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = Math.round(60 * context.getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setId(R.id.kt_pull_refresh_header);
        header.setGravity(Gravity.CENTER);
        header.setVisibility(GONE);
        // The header is added first, with height 0, so it is child 0; children inflated from XML
        // are added after it, which is why content() reads index 1.
        addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Ends the refresh: the header goes. */
    public void onRefreshComplete() {
        // Clearing the flag lets onInterceptTouchEvent accept a new pull again.
        refreshing = false;
        setHeaderHeight(0);
    }

    private View content() {
        // Null when only the header is present; contentAtTop then treats the view as being at its
        // top.
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private boolean contentAtTop() {
        View content = content();
        if (content instanceof AbsListView) {
            AbsListView list = (AbsListView) content;
            // An empty list counts as at top; otherwise the first item must be position 0 and must
            // not be scrolled above the list's top padding.
            return list.getChildCount() == 0
                    || list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
        }
        // Other views count as at top when they cannot scroll up any further.
        return content == null || !content.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts over, and downY anchors the drag distance that both touch
                // methods use.
                downY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only downward travel beyond the touch slop counts, so an upward or small move
                // leaves the gesture with the child.
                if (event.getY() - downY > touchSlop && contentAtTop()) {
                    pulling = true;
                }
                break;
        }
        // Returning true takes the rest of the gesture away from the child, which receives
        // ACTION_CANCEL; later events go to onTouchEvent.
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!pulling) {
            // Outside a pull, only an ACTION_DOWN is claimed, and only while the view is enabled
            // and not refreshing.
            return event.getActionMasked() == MotionEvent.ACTION_DOWN && isEnabled() && !refreshing;
        }
        // Half the finger travel, clamped at zero: a drag of 300 px below downY gives a 150 px
        // header, and any drag above downY gives 0.
        int distance = (int) Math.max(0, (event.getY() - downY) / 2);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The prompt switches to the release text once the header reaches the threshold,
                // matching the test that ACTION_UP applies.
                header.setText(distance >= threshold ? R.string.kt_release_to_refresh : R.string.kt_pull_to_refresh);
                setHeaderHeight(distance);
                return true;
            case MotionEvent.ACTION_UP:
                pulling = false;
                // Releasing at or past the threshold parks the header at exactly the threshold
                // height and then notifies the listener; below it the header collapses.
                if (distance >= threshold) {
                    refreshing = true;
                    header.setText(R.string.kt_refreshing);
                    setHeaderHeight(threshold);
                    if (listener != null) {
                        listener.onRefresh(this);
                    }
                } else {
                    setHeaderHeight(0);
                }
                return true;
            // A cancelled gesture ends the pull without refreshing.
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                setHeaderHeight(0);
                return true;
        }
        return true;
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams params = header.getLayoutParams();
        params.height = height;
        header.setLayoutParams(params);
        // Height 0 also makes the header GONE, so it takes no space.
        header.setVisibility(height > 0 ? VISIBLE : GONE);
    }
}
