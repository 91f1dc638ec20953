package com.zallatia.device;

/**
 * Static helpers shared by the transports: hex conversion, reader frames and card-data parsing.
 */
public class Common {

    /** Hex text (upper- or lower-case, no separators) to bytes. */
    public static byte[] base16Decode(String hex) {
        int len = hex.length() / 2;
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                throw new IllegalArgumentException("not hex: " + hex);
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
