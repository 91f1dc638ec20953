package com.zallatia.device;

/**
 * Out-parameter of icc_getICCReaderStatus: the state of the contact slot.
 */
public class ICCReaderStatusStruct {
	/** A card is seated in the contact slot. */
	public boolean cardSeated;
}
