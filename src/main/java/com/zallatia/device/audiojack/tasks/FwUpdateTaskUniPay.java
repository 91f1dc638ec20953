package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;

/**
 * Updates a UniPay reader from an image in blocks: start (7A 00: the size of the whole image
 * blockS in 4 bytes), blocks 0..N (7A 01: block number in 2 bytes, data), end (7A 02: the checksum
 * block blockN). Each step must be acknowledged; progress after each block, then result 301, or
 * 303 at the first step that fails.
 */
public class FwUpdateTaskUniPay extends FwSteps {
	private final FirmwareUpdateToolMsg msg;
	private final FirmwareUpdateTool.FMStruct fm;

	public FwUpdateTaskUniPay(TaskManager taskManager, ReaderCommunication rc, StructConfigParameters config,
			FirmwareUpdateToolMsg msg, FirmwareUpdateTool.FMStruct fm) {
		super(taskManager, rc);
		this.msg = msg;
		this.fm = fm;
	}

	@Override
	protected Runnable taskMain() {
		boolean ok = step("7A00", be(fm.blockS.length, 4)) != null;
		for (int i = 0; ok && i <= fm.N && !_cancelled; i++) {
			ok = step("7A01", be(i, 2), fm.getBlock(i)) != null;
			msg.onReceiveMsgUpdateFirmwareProgress((i + 1) * 100 / (fm.N + 2));
		}
		ok = ok && !_cancelled && step("7A02", fm.blockN) != null;
		final int result = ok ? RESULT_OK : RESULT_FAILED;
		return () -> msg.onReceiveMsgUpdateFirmwareResult(result);
	}
}
