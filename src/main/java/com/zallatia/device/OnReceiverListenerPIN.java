package com.zallatia.device;

/**
 * Receives PIN-pad events.
 */
public interface OnReceiverListenerPIN {
}
