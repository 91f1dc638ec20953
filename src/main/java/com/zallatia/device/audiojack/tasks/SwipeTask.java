package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.Common;
import com.zallatia.device.ErrorCodeInfo;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.io.IOManager;

/**
 * An MSR swipe: arms the reader (7E 01, answered ACK), then waits up to the swipe timeout for the
 * card data (ACK byte, then an NGA frame of the enhanced MSR layout), which goes to swipeMSRData;
 * no swipe in time gives timeout(RETURN_CODE_TIMEOUT).
 */
public class SwipeTask extends Task {
	private static final double ARM_WAIT_SEC = 3;
	protected final double timeoutSec;

	public SwipeTask(TaskManager taskManager, ReaderCommunication rc, double timeoutSec) {
		super(taskManager, rc);
		this.timeoutSec = timeoutSec;
	}

	@Override
	public TaskManager.TaskType getType() {
		return TaskManager.TaskType.Swipe;
	}

	/** Arms the reader; false when it does not acknowledge. */
	protected boolean arm() {
		IOManager.RPDResult r = _readerCommunication.sendCommand(Replies.command("7E01"), ARM_WAIT_SEC, _cancelHandle, Replies.FRAME);
		return r.status == IOManager.Status.OK && Replies.acked(r.data);
	}

	protected void parse(byte[] data, IDTMSRData card) {
		if (data[0] == Replies.ACK)
			Common.Response.parseCardDataUniPay(data, card);
		else
			Common.Response.parseCardData(data, card, 0);
	}

	@Override
	protected Runnable taskMain() {
		final OnReceiverListener l = _readerCommunication.getIntern_uniMagReaderMsg();
		IOManager.RPDResult r = arm() ? _readerCommunication.waitResponse(timeoutSec, _cancelHandle, Replies.FRAME) : null;
		if (_cancelled)
			return null;
		if (r == null || r.status != IOManager.Status.OK)
			return () -> l.timeout(ErrorCodeInfo.RETURN_CODE_TIMEOUT);
		final IDTMSRData card = new IDTMSRData();
		parse(r.data, card);
		return () -> l.swipeMSRData(card);
	}
}
