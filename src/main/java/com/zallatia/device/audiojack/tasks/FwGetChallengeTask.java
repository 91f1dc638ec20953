package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;

/**
 * Asks a UniMag reader for its firmware challenge (7B 00; the ACK reply carries the challenge).
 * The challenge goes to the message object when it is a {@link ChallengeListener}; no answer ends
 * in result 303.
 */
public class FwGetChallengeTask extends FwSteps {
	/** Receives the reader's challenge, which the update task sends back. */
	public interface ChallengeListener extends FirmwareUpdateToolMsg {
		void onReceiveChallenge(byte[] challenge);
	}

	private final FirmwareUpdateToolMsg msg;

	public FwGetChallengeTask(TaskManager taskManager, ReaderCommunication rc, FirmwareUpdateToolMsg msg) {
		super(taskManager, rc);
		this.msg = msg;
	}

	@Override
	protected Runnable taskMain() {
		byte[] r = step("7B00");
		if (_cancelled)
			return null;
		if (r == null)
			return () -> msg.onReceiveMsgUpdateFirmwareResult(RESULT_FAILED);
		final byte[] challenge = Replies.payload(r);
		return () -> {
			if (msg instanceof ChallengeListener)
				((ChallengeListener) msg).onReceiveChallenge(challenge);
		};
	}
}
