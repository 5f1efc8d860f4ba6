package com.elmetia.core;

import android.widget.AbsListView;

import com.kryptanium.util.TaskQueue;

import java.util.List;

/**
 * Gives a list its rows from a queue of tasks, and is told when the list comes and goes.
 */
public abstract class ListProvider {

    public abstract TaskQueue getTaskQueue();

    public abstract List<ChatItem> getItems(AbsListView listView);

    public abstract void onAttach();

    public abstract void onDetach();
}
