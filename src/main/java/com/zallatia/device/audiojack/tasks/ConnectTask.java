package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.Common;
import com.zallatia.device.ErrorCodeInfo;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.io.IOManager;
import com.zallatia.device.audiojack.io.ToneType;

/**
 * Connects an attached reader: plays the power tone, then (with a command) sends the reader's
 * ping (18-01 for "ViVOtech2" readers, firmware version 78 31 for the others) up to three times;
 * a reply marks the reader connected, none ends in timeout(RETURN_CODE_TIMEOUT). Without a
 * command the reader counts as connected once the tone plays.
 */
public class ConnectTask extends Task {
	private static final int TRIES = 3;
	private static final double WAIT_SEC = 2;
	private final boolean withCommand;

	public ConnectTask(TaskManager taskManager, ReaderCommunication rc, boolean connectWithCommand, IDT_Device.TaskExport taskExport) {
		super(taskManager, rc);
		withCommand = connectWithCommand;
	}

	public ConnectTask(TaskManager taskManager, ReaderCommunication rc, Common.PUSType pus) {
		super(taskManager, rc);
		withCommand = pus != Common.PUSType.TONE_ONLY;
	}

	@Override
	public TaskManager.TaskType getType() {
		return TaskManager.TaskType.Connect;
	}

	/** The command a connect or auto-config sends to see whether the reader answers. */
	static byte[] pingCommand() {
		return Replies.command(Common.isP2() ? Common.base16Encode(Common.grsiP2Command((byte) 0x18, (byte) 0x01, null)) : "7831");
	}

	@Override
	protected Runnable taskMain() {
		IOManager io = _readerCommunication.getIntern_IOManager();
		io.getTonePlayer().setPlayingTone(ToneType.POWER);
		boolean answered = !withCommand;
		for (int i = 0; i < TRIES && !answered && !_cancelled && _readerCommunication.getState_isAttached(); i++) {
			IOManager.RPDResult r = _readerCommunication.connect(pingCommand(), WAIT_SEC, _cancelHandle, Replies.FRAME);
			answered = r.status == IOManager.Status.OK;
		}
		if (_cancelled)
			return null;
		if (answered) {
			_readerCommunication.readerType_set(Common.getDeviceType());
			_readerCommunication.cxn_setConnected(ToneType.POWER);
			return null;
		}
		final OnReceiverListener l = _readerCommunication.getIntern_uniMagReaderMsg();
		return () -> l.timeout(ErrorCodeInfo.RETURN_CODE_TIMEOUT);
	}
}
