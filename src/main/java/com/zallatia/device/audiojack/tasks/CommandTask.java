/*
 * Sends the command and waits for a frame that Replies.FRAME accepts. Task.run posts the returned
 * listener call on the main looper, after TaskManager has been told the task stopped.
 */
package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.ErrorCodeInfo;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.io.IOManager;

/** One command on the task thread; the reply goes to dataInOutMonitor, no reply to timeout. */
public class CommandTask extends Task {
	private static final double WAIT_SEC = 5;
	private final byte[] command;

	public CommandTask(TaskManager taskManager, ReaderCommunication rc, byte[] command, int commandID) {
		super(taskManager, rc);
		this.command = command;
	}

	@Override
	public TaskManager.TaskType getType() {
		return TaskManager.TaskType.Command;
	}

	@Override
	protected Runnable taskMain() {
		// Blocks this task thread for up to five seconds, and _cancelHandle lets cancel() end the
		// wait early.
		final IOManager.RPDResult r = _readerCommunication.sendCommand(command, WAIT_SEC, _cancelHandle, Replies.FRAME);
		final OnReceiverListener l = _readerCommunication.getIntern_uniMagReaderMsg();
		if (r.status == IOManager.Status.OK)
			return () -> l.dataInOutMonitor(r.data, true);
		// Any other status, such as no reply in time, gives timeout. A cancelled task returns
		// null, so no listener is called.
		return r.status == IOManager.Status.CANCELLED ? null : () -> l.timeout(ErrorCodeInfo.RETURN_CODE_TIMEOUT);
	}
}
