// Stand-in for the maker's task queue (com.kryptanium.util): holds tasks until they end, runs them on background threads, and posts "kt.queuedtask.execute.complete" per category when all have ended.
package com.kryptanium.util;

import com.kryptanium.event.Event;
import com.kryptanium.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskQueue {
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "TaskQueue");
		thread.setDaemon(true);
		return thread;
	});

	private final List<Task> tasks = new ArrayList<Task>();
	private int maxConcurrent = 1;

	/** At most this many unfinished tasks are held; a task started beyond that is refused. */
	public void setMaxConcurrent(int max) {
		maxConcurrent = max;
	}

	/** The tasks in the queue, those that ended included, until the whole batch has ended. */
	public synchronized List<Task> getTasks() {
		return new ArrayList<Task>(tasks);
	}

	void add(final Task task) {
		int unfinished = 0;
		synchronized (this) {
			for (Task t : tasks) {
				if (!t.isFinished()) {
					unfinished++;
				}
			}
			if (unfinished < maxConcurrent) {
				task.queue = this;
				task.queuedCategory = task.category;
				task.state = Task.STATE_RUNNING;
				tasks.add(task);
				unfinished = -1;
			}
		}
		if (unfinished >= 0) {
			task.onLimitExceeded(unfinished);
			return;
		}
		EXECUTOR.execute(task::onStart);
	}

	/** Called on the main thread once a task's end hook has run. */
	void ended(Task task) {
		Map<String, List<Task>> byCategory = new LinkedHashMap<String, List<Task>>();
		synchronized (this) {
			for (Task t : tasks) {
				if (!t.isFinished()) {
					return;
				}
			}
			for (Task t : tasks) {
				List<Task> list = byCategory.get(t.queuedCategory);
				if (list == null) {
					list = new ArrayList<Task>();
					byCategory.put(t.queuedCategory, list);
				}
				list.add(t);
			}
			tasks.clear();
		}
		for (Map.Entry<String, List<Task>> entry : byCategory.entrySet()) {
			Event event = new Event("kt.queuedtask.execute.complete");
			event.data = entry.getKey();
			event.userInfo = entry.getValue();
			NotificationCenter.post(event);
		}
	}
}
