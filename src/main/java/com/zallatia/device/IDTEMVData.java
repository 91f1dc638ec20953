package com.zallatia.device;

/**
 * EMV data of a transaction, as the reader reports it.
 */
public class IDTEMVData {
}
