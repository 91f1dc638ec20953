package com.zallatia.device.audiojack.tasks;

import android.os.Handler;
import android.os.Looper;

import com.zallatia.device.IDT_Device;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.io.IOManager;

/**
 * A job TaskManager runs on a thread of its own: run() calls taskMain(), delivers the Runnable it
 * returns (the result for the caller) on the main looper, and then always tells TaskManager the
 * task has stopped, also when taskMain throws (the SDK is then free again). The SDK is free by the
 * time the result runs.
 */
public abstract class Task implements Runnable {
	protected final String TAG = "SDK::" + getClass().getSimpleName();
	protected final TaskManager _taskManager;
	protected final ReaderCommunication _readerCommunication;
	protected volatile boolean _cancelled;
	/** Cancels an exchange under way when the task is cancelled. */
	protected final IOManager.ICancel _cancelHandle = () -> _cancelled;

	protected Task(TaskManager taskManager, ReaderCommunication readerCommunication) {
		_taskManager = taskManager;
		_readerCommunication = readerCommunication;
	}

	public abstract TaskManager.TaskType getType();

	/** The task's work; returns what to run on the main looper afterwards, or null. */
	protected abstract Runnable taskMain();

	public void cancel() {
		_cancelled = true;
	}

	@Override
	public void run() {
		Runnable result = null;
		try {
			result = taskMain();
		} catch (RuntimeException e) {
			UMLog.e(TAG, "task failed: " + e);
			IDT_Device.isCommandRunning = false;
		} finally {
			_taskManager.task_signalStoppedStatus();
		}
		// posted after the clearing that task_signalStoppedStatus posts, so it runs after it: a
		// listener may start the next task at once
		if (result != null)
			post(result);
	}

	/** Posts a listener call to the main looper at once (progress while the task runs). */
	protected static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
