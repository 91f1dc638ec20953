/*
 * Collects each listener callback a test's device makes, so tests can read back the order of
 * events and the swiped cards. Most callbacks append one short tag to events. swipeMSRData also
 * keeps the card in cards. Progress, XML-config failure, connect-prompt, volume-failure and
 * data-monitor callbacks record nothing. Subclasses override single callbacks and call super to
 * keep the tags.
 */
package com.zallatia.device;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the events a test's device delivers, in order, as short strings. */
public class RecordingListener implements OnReceiverListener {
	/**
	 * Copy-on-write lists let the test thread iterate or poll while callbacks from other threads
	 * append.
	 */
	public final List<String> events = new CopyOnWriteArrayList<>();
	public final List<IDTMSRData> cards = new CopyOnWriteArrayList<>();

	@Override public void swipeMSRData(IDTMSRData card) { cards.add(card); events.add("swipe"); }
	@Override public void lcdDisplay(int mode, String[] lines, int timeout) { events.add("lcd"); }
	/**
	 * Both lcdDisplay overloads record the same tag, so tests cannot tell them apart.
	 */
	@Override public void lcdDisplay(int mode, String[] lines, int timeout, byte[] lang, byte id) { events.add("lcd"); }
	@Override public void ctlsEvent(byte event, byte scheme, byte data) { events.add("ctls"); }
	@Override public void emvTransactionData(IDTEMVData emvData) { events.add("emv"); }
	@Override public void deviceConnected() { events.add("connected"); }
	@Override public void deviceDisconnected() { events.add("disconnected"); }
	@Override public void timeout(int errorCode) { events.add("timeout"); }
	@Override public void autoConfigCompleted(StructConfigParameters profile) { events.add("autoConfig"); }
	@Override public void autoConfigProgress(int progressValue) { }
	@Override public void msgRKICompleted(String message) { events.add("rki"); }
	@Override public void ICCNotifyInfo(byte[] dataNotify, String strMessage) { events.add("icc"); }
	@Override public void msgBatteryLow() { events.add("batteryLow"); }
	@Override public void LoadXMLConfigFailureInfo(int index, String strMessage) { }
	@Override public void msgToConnectDevice() { }
	@Override public void msgAudioVolumeAjustFailed() { }
	@Override public void dataInOutMonitor(byte[] data, boolean isIncoming) { }
}
