package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.Common;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.io.IOManager;

/** The audio firmware tasks' common parts: one acknowledged step, and the result codes. */
abstract class FwSteps extends Task {
	static final int RESULT_OK = 301, RESULT_FAILED = 303;
	private static final double STEP_WAIT_SEC = 3;

	FwSteps(TaskManager taskManager, ReaderCommunication rc) {
		super(taskManager, rc);
	}

	@Override
	public TaskManager.TaskType getType() {
		return TaskManager.TaskType.FwUpdate;
	}

	/** Sends the NGA payload (command bytes, then the parts); the reply when it is an ACK, else null. */
	byte[] step(String cmd, byte[]... parts) {
		StringBuilder hex = new StringBuilder(cmd);
		for (byte[] p : parts)
			hex.append(Common.base16Encode(p));
		IOManager.RPDResult r = _readerCommunication.sendCommand(Replies.command(hex.toString()), STEP_WAIT_SEC, _cancelHandle, Replies.FRAME);
		return r.status == IOManager.Status.OK && Replies.acked(r.data) ? r.data : null;
	}

	static byte[] be(int value, int bytes) {
		byte[] b = new byte[bytes];
		for (int i = 0; i < bytes; i++)
			b[i] = (byte) (value >> (8 * (bytes - 1 - i)));
		return b;
	}

	/** The sum of the bytes, as 2 bytes big-endian. */
	static byte[] sum16(byte[] data) {
		int s = 0;
		for (byte b : data)
			s += b & 0xFF;
		return be(s, 2);
	}
}
