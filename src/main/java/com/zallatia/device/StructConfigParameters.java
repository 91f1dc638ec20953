package com.zallatia.device;

/**
 * A reader connection profile.
 */
public class StructConfigParameters {
}
