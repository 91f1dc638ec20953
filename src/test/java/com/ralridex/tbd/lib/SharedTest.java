/*
 * Checks three static helpers of Shared: the contactless group builders, the matcher for one
 * reader display line, and the date and time tag builder. The display test passes a list's add
 * method as the log sink to see what is reported. The date test fixes a clock value so the hex
 * result is exact.
 */
package com.ralridex.tbd.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class SharedTest {

    @Test
    public void groupBuildersPrefixTheirGroupNumberAndDecodeTheTable() {
        byte[][] groups = {
                Shared.buildCtlsGroup00Config(), Shared.buildCtlsGroup1MastercardConfig(),
                Shared.buildCtlsGroup02Config(), Shared.buildCtlsGroup04Config(),
                Shared.buildCtlsGroup05Config()};
        // numbers[i] is the group index the builder at groups[i] must put in its fourth byte, so
        // both arrays must stay in the same order.
        int[] numbers = {0, 1, 2, 4, 5};
        for (int i = 0; i < groups.length; i++) {
            byte[] g = groups[i];
            assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xE4, 0x01, (byte) numbers[i]},
                    java.util.Arrays.copyOf(g, 4));
            // every table starts with 5F2A 02 (transaction currency code)
            assertArrayEquals(new byte[] {0x5F, 0x2A, 0x02}, java.util.Arrays.copyOfRange(g, 4, 7));
        }
        byte[] g2 = Shared.buildCtlsGroup02Config();
        assertEquals((byte) 0x00, g2[g2.length - 1]);
    }

    @Test
    public void useChipReaderMatchesOnlyTheSingleExactLine() {
        List<String> log = new ArrayList<>();
        assertTrue(Shared.handle_lcdDisplay_UseChipReader(new String[] {"USE CHIP READER"}, log::add));
        assertEquals(1, log.size());
        assertFalse(Shared.handle_lcdDisplay_UseChipReader(new String[] {"use chip reader"}, log::add));
        assertFalse(Shared.handle_lcdDisplay_UseChipReader(
                new String[] {"USE CHIP READER", "PLEASE"}, log::add));
        assertFalse(Shared.handle_lcdDisplay_UseChipReader(null, log::add));
        // The earlier calls may have logged, so the log is cleared here; that puts the error line
        // for the null element at index 0.
        log.clear();
        assertFalse(Shared.handle_lcdDisplay_UseChipReader(new String[] {null}, log::add));
        assertTrue(log.get(0).startsWith("lcdDisplay: error"));
    }

    @Test
    public void dateTimeTagsKeepAfternoonInTwentyFourHours() {
        String tags = Shared.buildDynamicTransactionDateTimeTags(LocalDateTime.of(2026, 12, 16, 14, 5, 9));
        // 9A 03 is followed by the two-digit year, month and day, and 9F21 03 by 14, 05 and 09, so
        // hour 14 stays 14 instead of becoming 02.
        assertEquals("9A032612169F2103140509", tags);
    }
}
