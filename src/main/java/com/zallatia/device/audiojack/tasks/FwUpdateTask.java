package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;

import java.util.Arrays;

/**
 * Updates a UniMag reader: start (7B 01: the reader's challenge, the encrypted flag, the image
 * size in 4 bytes), the image in 256-byte blocks (7B 02: block number in 2 bytes, data), end
 * (7B 03: the image's sum in 2 bytes). Each step must be acknowledged; progress after each block,
 * then result 301, or 303 at the first step that fails.
 */
public class FwUpdateTask extends FwSteps {
	static final int BLOCK = 256;
	private final FirmwareUpdateToolMsg msg;
	private final boolean encrypted;
	private final byte[] image, challenge;

	public FwUpdateTask(TaskManager taskManager, ReaderCommunication rc, FirmwareUpdateToolMsg msg, boolean isEncrypted,
			byte[] binFile, byte[] challengeResponse) {
		super(taskManager, rc);
		this.msg = msg;
		this.encrypted = isEncrypted;
		this.image = binFile;
		this.challenge = challengeResponse;
	}

	@Override
	protected Runnable taskMain() {
		int blocks = (image.length + BLOCK - 1) / BLOCK;
		boolean ok = step("7B01", challenge, new byte[] {(byte) (encrypted ? 1 : 0)}, be(image.length, 4)) != null;
		for (int i = 0; ok && i < blocks && !_cancelled; i++) {
			ok = step("7B02", be(i, 2), Arrays.copyOfRange(image, i * BLOCK, Math.min(image.length, (i + 1) * BLOCK))) != null;
			msg.onReceiveMsgUpdateFirmwareProgress((i + 1) * 100 / (blocks + 1));
		}
		ok = ok && !_cancelled && step("7B03", sum16(image)) != null;
		final int result = ok ? RESULT_OK : RESULT_FAILED;
		return () -> msg.onReceiveMsgUpdateFirmwareResult(result);
	}
}
