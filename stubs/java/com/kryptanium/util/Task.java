// Stand-in for the maker's queued task (com.kryptanium.util): a job that runs in a TaskQueue and ends in success, failure or cancel.
package com.kryptanium.util;

import android.os.Handler;
import android.os.Looper;

public class Task {
	public static final int STATE_PENDING = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_SUCCEEDED = 2;
	public static final int STATE_FAILED = 3;
	public static final int STATE_CANCELLED = 4;

	/** Tasks that end together are reported by their category in "kt.queuedtask.execute.complete". */
	public String category;
	public volatile int state = STATE_PENDING;
	TaskQueue queue;
	String queuedCategory;

	/** Puts the task in the queue, which starts it on a background thread. */
	public void start(TaskQueue queue) {
		queue.add(this);
	}

	public boolean isFinished() {
		return state >= STATE_SUCCEEDED;
	}

	/** Cancels a task that has not ended; onCancelled hears the stage it was in (0 waiting, 1 running). */
	public void cancel() {
		final int stage = state;
		if (isFinished()) {
			return;
		}
		state = STATE_CANCELLED;
		Runnable end = () -> {
			onCancelled(stage);
			if (queue != null) {
				queue.ended(this);
			}
		};
		// On the main thread the hook runs at once, before any answer already queued for the task.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			end.run();
		} else {
			new Handler(Looper.getMainLooper()).post(end);
		}
	}

	/** Ends the task: 2 success (onSuccess), 3 failure (onFailure); the hook runs on the main thread. */
	protected void finish(final int state, final Object result) {
		if (isFinished()) {
			return;
		}
		this.state = state;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (state == STATE_SUCCEEDED) {
				onSuccess(result);
			} else {
				onFailure(result);
			}
			if (queue != null) {
				queue.ended(this);
			}
		});
	}

	/** Runs on the queue's background thread when the task's turn comes. */
	protected void onStart() {
	}

	protected void onSuccess(Object result) {
	}

	protected void onFailure(Object error) {
	}

	protected void onCancelled(int stage) {
	}

	/** The queue was full; remains is the number of tasks it still holds. */
	protected void onLimitExceeded(int remains) {
	}
}
