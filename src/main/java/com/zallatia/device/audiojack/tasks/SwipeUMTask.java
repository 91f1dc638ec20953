package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.audiojack.ReaderCommunication;

/** A swipe on a UniMag reader, which sends card data without being armed. */
public class SwipeUMTask extends SwipeTask {
	public SwipeUMTask(TaskManager taskManager, ReaderCommunication rc, double timeoutSec) {
		super(taskManager, rc, timeoutSec);
	}

	@Override
	protected boolean arm() {
		return true;
	}
}
