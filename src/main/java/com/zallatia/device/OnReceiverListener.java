package com.zallatia.device;

/**
 * Receives the reader's events: connection, card data, display prompts and transaction data.
 */
public interface OnReceiverListener {

	/** Transaction result codes, as IDTEMVData.result carries them. */
	enum EMV_RESULT_CODE_Types {
		EMV_RESULT_CODE_APPROVED(0x02),
		EMV_RESULT_CODE_DECLINED(0x03),
		EMV_RESULT_CODE_CALL_YOUR_BANK(0x05),
		EMV_RESULT_CODE_NOT_ACCEPTED(0x06),
		EMV_RESULT_CODE_TIME_OUT(0x08),
		EMV_RESULT_CODE_OFFLINE_APPROVED(0x00),
		EMV_RESULT_CODE_OFFLINE_DECLINED(0x01),
		EMV_RESULT_CODE_CTLS_TWO_CARDS(0x7A),
		EMV_RESULT_CODE_CTLS_TERMINATE(0x7E),
		EMV_RESULT_CODE_CTLS_TERMINATE_TRY_ANOTHER(0x7D),
		EMV_RESULT_CODE_TERMINATE(0x7F),
		EMV_RESULT_CODE_ADVISE_REQUIRED(0x0201),
		EMV_RESULT_CODE_REVERSAL_REQUIRED(0x0202),
		EMV_RESULT_CODE_ADVISE_REVERSAL_REQUIRED(0x0203),
		EMV_RESULT_CODE_NO_ADVISE_REVERSAL_REQUIRED(0x0204),
		/** The first cryptogram asks to go online: emv_completeTransaction next. */
		EMV_RESULT_CODE_GO_ONLINE(0x04),
		/** The chip failed; the card's swipe (msr_cardData) falls back to the magnetic stripe. */
		EMV_RESULT_CODE_FALLBACK_SWIPE(0x07),
		/** A contactless card asked to go online; the reader's transaction has ended. */
		EMV_RESULT_CODE_CTLS_GO_ONLINE(0x0B),
		/** The card is read: emv_authenticateTransaction next. */
		EMV_RESULT_CODE_AUTHENTICATE_NEXT(0x10);

		public final int val;

		EMV_RESULT_CODE_Types(int val) {
			this.val = val;
		}
	}

	void swipeMSRData(IDTMSRData card);

	void lcdDisplay(int mode, String[] lines, int timeout);

	void lcdDisplay(int mode, String[] lines, int timeout, byte[] languageCode, byte messageId);

	void ctlsEvent(byte event, byte scheme, byte data);

	void emvTransactionData(IDTEMVData emvData);

	void deviceConnected();

	void deviceDisconnected();

	void timeout(int errorCode);

	void autoConfigCompleted(StructConfigParameters profile);

	void autoConfigProgress(int progressValue);

	void msgRKICompleted(String message);

	void ICCNotifyInfo(byte[] dataNotify, String strMessage);

	void msgBatteryLow();

	void LoadXMLConfigFailureInfo(int index, String strMessage);

	void msgToConnectDevice();

	void msgAudioVolumeAjustFailed();

	void dataInOutMonitor(byte[] data, boolean isIncoming);
}
