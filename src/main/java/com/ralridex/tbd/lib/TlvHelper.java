package com.ralridex.tbd.lib;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

final class TlvHelper {
    /** Utility class; no instances. */
    private TlvHelper() {}

    /**
     * Removes all TLV entries that match {@code tagIdHex} (same tag bytes as hex,
     * case-insensitive) from a concatenated TLV blob.
     * <p>
     * Only top-level entries are inspected; matching tag bytes in {@code tagIdHex}
     * are removed wherever they appear at that level. If the blob ends in a
     * truncated entry, the remainder is kept unchanged.
     * <p>
     * Supports:
     * <ul>
     * <li>Single- and multi-byte tag identifiers</li>
     * <li>Definite short-form length (&lt; 0x80)</li>
     * <li>Definite long-form length (0x81, 0x82, …)</li>
     * </ul>
     *
     * @param tagsHex   full TLV blob as a hex string (may be {@code null} or empty)
     * @param tagIdHex  tag identifier only, as hex (e.g. {@code "DF2C"},
     *                  {@code "9B"})
     * @return TLV blob with every matching entry removed; never {@code null}
     */
    @NonNull
    static String removeTag(@Nullable String tagsHex, @NonNull String tagIdHex) {
        // Both null and empty input give "".
        if (tagsHex == null || tagsHex.isEmpty())
            return "";

        final StringBuilder result = new StringBuilder();
        final int len = tagsHex.length();
        int index = 0;

        // Each pass starts at an element boundary. It either consumes one whole element or copies
        // the remainder and stops, so kept entries stay in their original order.
        while (index < len) {
            final int elementStart = index;

            // --- Read tag ---
            if (index + 2 > len) {
                result.append(tagsHex.substring(index));
                break;
            }

            // Non-hex digits throw NumberFormatException, which is not caught here.
            final int firstTagByte = Integer.parseInt(tagsHex.substring(index, index + 2), 16);
            index += 2;

            // Multi-byte tag
            if ((firstTagByte & 0x1F) == 0x1F) {
                int tagByte;
                do {
                    if (index + 2 > len) {
                        // Copies from elementStart, not index, so a partly read tag is kept whole.
                        result.append(tagsHex.substring(elementStart));
                        return result.toString();
                    }
                    tagByte = Integer.parseInt(tagsHex.substring(index, index + 2), 16);
                    index += 2;
                } while ((tagByte & 0x80) != 0);
            }

            final int tagEnd = index;

            // --- Read length ---
            if (index + 2 > len) {
                result.append(tagsHex.substring(elementStart));
                break;
            }

            int length;
            final int firstLenByte = Integer.parseInt(tagsHex.substring(index, index + 2), 16);
            index += 2;

            // Long form example: 82 01 00 gives two length bytes and a 256-byte value.
            if ((firstLenByte & 0x80) == 0) {
                // Short-form length
                length = firstLenByte;
            } else {
                // Long-form length
                final int numLenBytes = firstLenByte & 0x7F;
                if (index + numLenBytes * 2 > len) {
                    result.append(tagsHex.substring(elementStart));
                    break;
                }

                length = 0;
                for (int i = 0; i < numLenBytes; i++) {
                    final int lenByte = Integer.parseInt(tagsHex.substring(index, index + 2), 16);
                    length = (length << 8) | lenByte;
                    index += 2;
                }
            }

            // --- Read value ---
            final int valueEnd = index + length * 2;
            if (valueEnd > len) {
                result.append(tagsHex.substring(elementStart));
                break;
            }

            /* ------------------------------
             * Decide whether to keep element
             * ------------------------------ */

            boolean tagMatches = tagsHex.substring(elementStart, tagEnd).equalsIgnoreCase(tagIdHex);

            if (!tagMatches) {
                result.append(tagsHex, elementStart, valueEnd);
            }

            // Matching entries are skipped past their value, which removes every occurrence, not
            // just the first.
            index = valueEnd; // always advance
        }

        return result.toString();
    }
}
