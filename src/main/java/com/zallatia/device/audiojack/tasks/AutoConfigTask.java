package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.IDT_Device;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.io.IOManager;
import com.zallatia.device.audiojack.io.ToneType;

import java.util.List;

/**
 * Finds a profile the attached reader answers at: tries each template in turn (the reader's ping,
 * as the connect task sends it, at the template's rates and baud rate), reporting
 * autoConfigProgress after each, and ends in autoConfigCompleted with the first template answered.
 * With none (or no templates) it ends in timeout(NO_PROFILE). The link's own profile is put back
 * afterwards; a stopped run reports nothing more.
 */
public class AutoConfigTask extends Task {
	/** The code auto-config fails with: "Cannot find device". */
	public static final int NO_PROFILE = 0xF103;
	private static final double WAIT_SEC = 1;
	private final boolean withCommand;
	private final List<StructConfigParameters> templates;

	public AutoConfigTask(TaskManager taskManager, ReaderCommunication rc, boolean connectWithCommand,
			List<StructConfigParameters> templates, IDT_Device.TaskExport taskExport) {
		super(taskManager, rc);
		this.withCommand = connectWithCommand;
		this.templates = templates;
	}

	@Override
	public TaskManager.TaskType getType() {
		return TaskManager.TaskType.AutoConfig;
	}

	@Override
	protected Runnable taskMain() {
		final OnReceiverListener l = _readerCommunication.getIntern_uniMagReaderMsg();
		IOManager io = _readerCommunication.getIntern_IOManager();
		StructConfigParameters found = null;
		int n = templates == null ? 0 : templates.size();
		try {
			io.getTonePlayer().setPlayingTone(ToneType.POWER);
			for (int i = 0; i < n && found == null && !_cancelled; i++) {
				StructConfigParameters t = templates.get(i);
				io.setConfig(t);
				IOManager.RPDResult r = _readerCommunication.connect(ConnectTask.pingCommand(), WAIT_SEC, _cancelHandle, Replies.FRAME);
				if (r.status == IOManager.Status.OK || !withCommand && !_cancelled)
					found = t.clone();
				final int percent = (i + 1) * 100 / n;
				post(() -> l.autoConfigProgress(percent));
			}
		} finally {
			io.setConfig(_readerCommunication.getIntern_StructConfigParameters());
		}
		if (_cancelled)
			return null;
		final StructConfigParameters profile = found;
		if (profile == null)
			return () -> l.timeout(NO_PROFILE);
		return () -> l.autoConfigCompleted(profile);
	}
}
