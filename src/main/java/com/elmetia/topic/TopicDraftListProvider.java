/*
 * Supplies list rows for publish tasks still running in TopicActionHelper's queue and refreshes
 * each row as progress events arrive. getItems builds the rows, remembers the list view and
 * subscribes to kt.createtopic.progress. onDetach drops the view and unsubscribes, after which
 * update does nothing.
 */
package com.elmetia.topic;

import android.widget.AbsListView;

import com.kryptanium.event.Event;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.Task;
import com.kryptanium.util.TaskQueue;
import com.elmetia.core.ChatItem;
import com.elmetia.core.ListProvider;
import com.elmetia.core.base.PageUtils;
import com.elmetia.collection.detail.TopicActionHelper;
import com.elmetia.topic.item.TopicListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TopicDraftListProvider extends ListProvider implements Observer {

    private static TopicDraftListProvider sInstance;
    private AbsListView listView;

    private TopicDraftListProvider() {

    }

    public synchronized static TopicDraftListProvider getInstance() {
        if (sInstance == null) {
            sInstance = new TopicDraftListProvider();
        }
        return sInstance;
    }

    @Override
    public TaskQueue getTaskQueue() {
        return TopicActionHelper.getTaskQueue();
    }

    @Override
    public List<ChatItem> getItems(AbsListView listView) {
        this.listView = listView;
        List<Task> tasks = getTaskQueue().getTasks();
        List<ChatItem> items = new ArrayList<ChatItem>();
        TopicListItem item;
        for (Task t : tasks) {
            if (!t.isFinished()) {
                // Every unfinished task in this queue is cast to TopicPublishTask, so the queue
                // must hold only those.
                item = new TopicListItem(null, (TopicPublishTask) t);
                items.add(item);
            }
        }
        NotificationCenter.addObserver(this, "kt.createtopic.progress");
        return items;
    }


    @Override
    public void onAttach() {

    }

    @Override
    public void onDetach() {

        listView = null;
        NotificationCenter.removeObserver(this);

    }

    @Override
    public void update(Observable observable, Object data) {
        if (data != null && data instanceof Event) {
            Event event = (Event) data;
            if (event.is("kt.createtopic.progress")) {
                if (listView != null) {
                    TopicPublishTask task = (TopicPublishTask) event.data;
                    if (!task.isFinished()) {
                        // Rows are matched by the draft id as a string, the same value
                        // TopicDraft.getKey returns. A task whose row is not in the list is
                        // skipped.
                        TopicListItem item = (TopicListItem) PageUtils.findItemByKey(listView, "" + task.draft.id);
                        if (item != null) {
                            KTLog.d("", "dbg.update:arg1=" + event.arg1 + ",obj=" + event.data);
                            // arg1 carries the progress value posted by
                            // TopicPublishTask.postProgress.
                            item.update(1, event.arg1, PageUtils.findViewForItem(listView, item));
                        }
                    }
                }
            }

        }
    }
}
