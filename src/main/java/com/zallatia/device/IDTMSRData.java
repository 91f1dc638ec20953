package com.zallatia.device;

import java.util.Map;

/**
 * Card data read from the reader (MSR swipe, contactless or 3-in-1 reply), with a result code.
 * The parsers in {@link MSRParser} fill it; a field they have nothing for stays null (or 0).
 */
public class IDTMSRData
{
	/** 0 for a good parse; otherwise a status code set by the caller or an error code of the parser. */
	public int result;
	/**
	 * The raw card data: the NGA frame ({@code 02 ... 03}), the clear-text bytes as received, or the
	 * data field of a ViVOtech2 message (the inner NGA frame when the field holds one).
	 */
	public byte[] cardData;
	/** Type byte of the enhanced MSR layout (0x80, 0x81, 0x83, 0x84, 0x85, 0x86 or 0xC0); 0 if none. */
	public int cardDataType;
	/** Track 1 text without its start and end sentinels; masked when the card data is encrypted. */
	public String track1;
	/** Track 2 text without its start and end sentinels; masked when the card data is encrypted. */
	public String track2;
	/** Track 3 text without its start and end sentinels; masked when the card data is encrypted. */
	public String track3;
	/** Encrypted track 1 (length a multiple of 8). */
	public byte[] encTrack1;
	/** Encrypted track 2 (length a multiple of 8). */
	public byte[] encTrack2;
	/** Encrypted track 3 (length a multiple of 8). */
	public byte[] encTrack3;
	/** Key serial number (10 bytes) of the encrypted data. */
	public byte[] ksn;
	/** TLV card data: upper-case hex tag to value (e.g. "DFEE23"). */
	public Map<String, byte[]> unencryptedTags;
	/** Raw track data of a fallback swipe in an EMV transaction; the MSR parsers do not set it. */
	public byte[] rawTrackData;
}
