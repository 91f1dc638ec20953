package com.zallatia.device;

import java.util.Map;

/**
 * EMV data of a transaction, as the reader reports it.
 */
public class IDTEMVData {
	/** The reader's result code (OnReceiverListener.EMV_RESULT_CODE_Types values). */
	public int result;
	/** 0 contact (or swipe), 1 contactless. */
	public int cardType;
	/** Card data of a swipe: a fallback swipe after a chip failure (result 7). */
	public IDTMSRData msr_cardData;
	/** The reader's tags, upper-case hex tag to value: plain, masked and encrypted values. */
	public Map<String, byte[]> unencryptedTags, maskedTags, encryptedTags;
}
