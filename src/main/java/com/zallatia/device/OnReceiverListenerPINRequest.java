package com.zallatia.device;

/**
 * Receives the reader's requests for a PIN entered on the phone.
 */
public interface OnReceiverListenerPINRequest {
}
