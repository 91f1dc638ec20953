package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.io.IOManager;

/**
 * One command on the caller's thread: plays it and waits for the reply (a null command only
 * waits for data the reader sends by itself). The reply goes to resData; no reply leaves an empty
 * array there. A null ResDataStruct only plays the command.
 */
public class CommandSynchroTask extends Task {
	private static final ThreadLocal<Double> WAIT_SEC = ThreadLocal.withInitial(() -> 5.0);
	private final byte[] command;

	public CommandSynchroTask(TaskManager taskManager, ReaderCommunication rc, byte[] command) {
		super(taskManager, rc);
		this.command = command;
	}

	/** Seconds the calling thread's next commands wait for their reply. */
	public static void setWaitSec(double sec) {
		WAIT_SEC.set(sec);
	}

	@Override
	public TaskManager.TaskType getType() {
		return TaskManager.TaskType.Command;
	}

	@Override
	protected Runnable taskMain() {
		getResponse(new ResDataStruct());
		return null;
	}

	/** True when a whole reply came. */
	public boolean getResponse(ResDataStruct resData) {
		IOManager.RPDResult r;
		if (resData == null)
			r = _readerCommunication.sendCommand(command, 0, _cancelHandle, null);
		else if (command == null)
			r = _readerCommunication.waitResponse(WAIT_SEC.get(), _cancelHandle, Replies.FRAME);
		else
			r = _readerCommunication.sendCommand(command, WAIT_SEC.get(), _cancelHandle, Replies.FRAME);
		boolean ok = r.status == IOManager.Status.OK;
		if (resData != null)
			resData.resData = ok ? r.data : new byte[0];
		return ok;
	}
}
