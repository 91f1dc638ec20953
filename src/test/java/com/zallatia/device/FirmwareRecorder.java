package com.zallatia.device;

import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records a firmware update's progress and results, as an app's FirmwareUpdateToolMsg would get them. */
public class FirmwareRecorder implements FirmwareUpdateToolMsg {
	public final List<Integer> progress = new CopyOnWriteArrayList<>();
	public final List<Integer> results = new CopyOnWriteArrayList<>();
	private final BlockingQueue<Integer> ends = new LinkedBlockingQueue<>();

	@Override
	public void onReceiveMsgUpdateFirmwareProgress(int percent) {
		progress.add(percent);
	}

	@Override
	public void onReceiveMsgUpdateFirmwareResult(int code) {
		results.add(code);
		if (code != 310)
			ends.add(code);
	}

	/** The update's final result (310, the end of a first pass, is not one), or -1 after timeoutSec. */
	public int awaitEnd(int timeoutSec) throws InterruptedException {
		Integer code = ends.poll(timeoutSec, TimeUnit.SECONDS);
		return code == null ? -1 : code;
	}
}
