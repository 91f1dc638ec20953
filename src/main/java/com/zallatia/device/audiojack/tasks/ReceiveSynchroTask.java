/*
 * Sends no command: it only waits, up to waitSec, for a frame that Replies.FRAME accepts, either
 * through getResponse on the caller's thread or as a queued task.
 */
package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.io.IOManager;

/** Waits on the caller's thread for one message the reader sends by itself; none leaves resData null. */
public class ReceiveSynchroTask extends Task {
	private final double waitSec;

	public ReceiveSynchroTask(TaskManager taskManager, ReaderCommunication rc, double waitSec) {
		super(taskManager, rc);
		this.waitSec = waitSec;
	}

	@Override
	public TaskManager.TaskType getType() {
		return TaskManager.TaskType.Command;
	}

	@Override
	protected Runnable taskMain() {
		// As a queued task the reply is dropped, because the scratch struct is never read.
		getResponse(new ResDataStruct());
		return null;
	}

	public boolean getResponse(ResDataStruct resData) {
		IOManager.RPDResult r = _readerCommunication.waitResponse(waitSec, _cancelHandle, Replies.FRAME);
		// A timeout or cancel stores null, not an empty array, and resData itself must be
		// non-null.
		resData.resData = r.status == IOManager.Status.OK ? r.data : null;
		return resData.resData != null;
	}
}
