/*
 * Checks TlvHelper.removeTag on hex TLV strings: one- and two-byte tags, a tag given in lower
 * case, long-form lengths, repeated tags, truncated tails and null input.
 */
package com.ralridex.tbd.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TlvHelperTest {

    @Test
    public void removesOneByteAndMultiByteTags() {
        assertEquals("9F02020001", TlvHelper.removeTag("9C01009F02020001", "9c"));
        assertEquals("9C0100", TlvHelper.removeTag("9C0100DF2C0101", "DF2C"));
    }

    @Test
    public void skipsLongFormLengthsWhole() {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < 0x81; i++)
            value.append("AB");
        // Length 81 81 is the long form: one more length byte follows, and 0x81 = 129 value bytes
        // must be skipped whole so the 9C after them is found.
        String blob = "DF2081" + "81" + value + "9C0100";
        assertEquals("9C0100", TlvHelper.removeTag(blob, "DF20"));
    }

    @Test
    public void removesEveryOccurrenceAndKeepsOrder() {
        assertEquals("5A01019F020102", TlvHelper.removeTag("9C01005A01019C01019F020102", "9C"));
    }

    @Test
    public void keepsTruncatedTailAndEmptyInput() {
        // 9F02 declares five bytes but only one follows; that tail is expected to be copied as is,
        // and null input to give an empty string.
        assertEquals("5A01019F0205AA", TlvHelper.removeTag("9C01005A01019F0205AA", "9C"));
        assertEquals("", TlvHelper.removeTag(null, "9C"));
    }
}
