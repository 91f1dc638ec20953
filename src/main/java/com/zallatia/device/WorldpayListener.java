package com.zallatia.device;

/**
 * Receives the outcome of a {@link WorldPay} transaction or forwarded record: the host's reply (or
 * the request, or a reason), a return code and an EMV code; the second form also carries the card
 * data and the receipt, where there are any.
 */
public interface WorldpayListener {
	void WorldPayCallback(String data, int returnCode, int emvCode);

	void WPCallback(String data, int returnCode, int emvCode, IDTEMVData emvData, WorldPay.ReceiptData receipt);
}
