package com.zallatia.device.audiojack;

import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.io.IOManager;
import com.zallatia.device.audiojack.io.ToneType;

/**
 * The link the audio-jack tasks work over: attach and connect state, the listener, the audio I/O
 * and its profile, and the three kinds of exchange (connect, command, wait for data).
 */
public interface ReaderCommunication {
	boolean getState_isAttached();

	boolean getState_isConnected();

	OnReceiverListener getIntern_uniMagReaderMsg();

	IOManager getIntern_IOManager();

	StructConfigParameters getIntern_StructConfigParameters();

	/** Marks the reader connected (when still attached) and tells the listener. */
	void cxn_setConnected(ToneType tone);

	void cxn_setDisconnected();

	void readerType_set(ReaderInfo.DEVICE_TYPE type);

	/** Plays the connect command (at full volume) and waits up to waitLen seconds for the reply. */
	IOManager.RPDResult connect(byte[] cmd, double waitLen, IOManager.ICancel cancel, IOManager.ResponseProcessor proc);

	/** Plays the command and waits up to waitLen seconds for the reply. */
	IOManager.RPDResult sendCommand(byte[] cmd, double waitLen, IOManager.ICancel cancel, IOManager.ResponseProcessor proc);

	/** Waits up to waitLen seconds for data the reader sends by itself. */
	IOManager.RPDResult waitResponse(double waitLen, IOManager.ICancel cancel, IOManager.ResponseProcessor proc);
}
