package com.zallatia.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInCards;
import standin.StandInReader;

/** ICC, keypad and FeliCa calls through IDT_Device against the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {
	private static final String AID = "A0000000031010", PPSE = "325041592E5359532E4444463031";
	private static final byte[] ATR = hex("3B6800000073C84013009000");
	@Rule public final BypassReader standIn = new BypassReader();
	private StandInCards cards;
	private IDT_Device d;
	/**
	 * Every call in a test writes its reply into this one holder, so each value is read or copied
	 * out before the next call.
	 */
	private final ResDataStruct res = new ResDataStruct();

	@Before
	public void setUp() {
		// Binds the card helper to the reader that the rule created for this test, so card state
		// never carries over between tests.
		cards = StandInCards.of(standIn.reader);
		d = standIn.device;
	}

	private static byte[] hex(String s) {
		return Common.base16Decode(s);
	}

	private String reply() {
		return Common.base16Encode(res.resData);
	}

	@Test
	public void iccPowerOnAndApdus() {
		cards.insert(ATR, AID);
		ICCReaderStatusStruct status = new ICCReaderStatusStruct();
		assertEquals(0, d.icc_getICCReaderStatus(status));
		assertTrue(status.cardSeated);
		assertEquals(0, d.icc_powerOnICC(res));
		// The power-on reply has a 6-byte prefix whose first byte is the ATR length, 12 here, and
		// the ATR itself follows from offset 6.
		assertEquals(ATR.length, res.resData[0]);
		assertArrayEquals(ATR, Arrays.copyOfRange(res.resData, 6, res.resData.length));
		// This is a select-by-name: header 00A40400, then Lc 07 for the seven-byte AID, then Le
		// 00.
		assertEquals(0, d.icc_exchangeAPDU(hex("00A4040007" + AID + "00"), res));
		assertEquals(AID + "9000", reply());
		assertEquals(0, d.icc_powerOffICC(res));
		// the TLV form to the contactless card (interface 2), open only in pass-through mode
		cards.tap(PPSE);
		// Length 0x15 is 21: one interface byte 02, plus a 20-byte APDU made of a 5-byte header,
		// 14 bytes of PPSE and Le.
		byte[] tlv = hex("281502" + "00A404000E" + PPSE + "00");
		assertEquals(0, d.icc_passthroughOnICC());
		assertEquals(0, d.icc_exchangeAPDU(tlv, res));
		assertEquals(PPSE + "9000", reply());
		assertEquals(0, d.icc_passthroughOffICC());
		// Once pass-through is off, the same TLV exchange is refused with the reader's failed
		// status.
		assertEquals(ErrorCodeInfo.READER_STATUS + StandInReader.FAILED, d.icc_exchangeAPDU(tlv, res));
	}

	@Test
	public void pinAndKeypadEntries() {
		cards.nextEntry("1234");
		assertEquals(0, d.pin_displayMessageGetEncryptedPIN((byte) 0, "4761739001010010".getBytes(StandardCharsets.US_ASCII),
				(byte) 12, (byte) 4, "ENTER PIN".getBytes(StandardCharsets.US_ASCII), res));
		// format 0: 041234FFFFFFFFFF ^ 0000173900101001, then ^ the stand-in's key 0123456789ABCDEF
		assertEquals("FFFF9876543210E00001" + "053166A176442211", reply());
		// The encrypted PIN reply is a 10-byte KSN followed by an 8-byte block, so it is split at
		// offset 10 and ends at 18.
		byte[] ksn = Arrays.copyOf(res.resData, 10), block = Arrays.copyOfRange(res.resData, 10, 18);
		assertEquals(0, d.emv_callbackResponsePIN(0, ksn, block));
		assertArrayEquals(ksn, cards.appKsn);
		assertArrayEquals(block, cards.appPin);
		cards.nextEntry("42");
		assertEquals(0, d.pin_displayMessageGetNumericKey((byte) 0, (byte) 4, (byte) 1, "NUMBER".getBytes(), null, res));
		assertEquals("42", new String(res.resData, StandardCharsets.US_ASCII));
		cards.nextEntry("1250");
		assertEquals(0, d.pin_displayMessageGetAmount((byte) 0, (byte) 8, (byte) 1, "AMOUNT".getBytes(), null, res));
		assertEquals("1250", new String(res.resData, StandardCharsets.US_ASCII));
		cards.nextEntry("F1");
		assertEquals(0, d.pin_getFunctionKey(res));
		assertEquals("F1", new String(res.resData, StandardCharsets.US_ASCII));
	}

	@Test
	public void felicaPollServiceAndMacAccess() {
		assertEquals(0, d.felica_poll(hex("FFFF"), res));
		// Polling with FFFF returns the card's idm bytes followed directly by its pmm bytes.
		assertEquals(Common.base16Encode(cards.idm) + Common.base16Encode(cards.pmm), reply());
		assertEquals(0, d.felica_requestService(hex("09000B00"), res));
		// Two 2-byte service codes go in; the reply is a count of 02, followed by one 2-byte value
		// for each service.
		assertEquals("020100FFFF", reply());
		assertEquals(0, d.felica_authentication(cards.felicaKey));
		byte[] block = "sixteen bytes!!!".getBytes(StandardCharsets.US_ASCII);
		byte[] list = hex("8002");
		// The write payload is the 2-byte block-list entry followed by the 16 data bytes, 18 bytes
		// in all.
		byte[] withData = Arrays.copyOf(list, 18);
		System.arraycopy(block, 0, withData, 2, 16);
		assertEquals(0, d.felica_writeWithMac((byte) 1, withData));
		assertEquals(0, d.felica_readWithMac(1, list, res));
		// The MAC read returns the 2-byte entry, the 16-byte block and 8 further bytes, 26 bytes
		// in all.
		assertEquals(2 + 16 + 8, res.resData.length);
		assertArrayEquals(block, Arrays.copyOfRange(res.resData, 2, 18));
		cards.tap(AID);
		assertEquals(0, d.felica_SendCommand(hex(AID), res));
		assertEquals(AID + "9000", reply());
	}

	@Test
	public void noCardSeatedPowerOnFails() {
		cards.insert(ATR, AID);
		cards.remove();
		ICCReaderStatusStruct status = new ICCReaderStatusStruct();
		// The flag is set to true first, so the check below proves the status call cleared it
		// after the card was removed.
		status.cardSeated = true;
		assertEquals(0, d.icc_getICCReaderStatus(status));
		assertFalse(status.cardSeated);
		int rc = d.icc_powerOnICC(res);
		assertEquals(ErrorCodeInfo.READER_STATUS + StandInReader.FAILED, rc);
		assertEquals("Reader: failed", ErrorCodeInfo.getErrorCodeDescription(rc));
	}

	@Test
	public void longApduGoesInChainedParts() {
		StandInCards.Card card = cards.insert(ATR, AID);
		assertEquals(0, d.icc_powerOnICC(res));
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		// Header 00DA0000 is followed by a three-byte extended Lc, 00 012C, where 0x012C is 300,
		// the data length.
		byte[] apdu = hex("00DA000000012C");
		apdu = Arrays.copyOf(apdu, apdu.length + data.length);
		System.arraycopy(data, 0, apdu, 7, data.length);
		assertEquals(0, d.icc_exchangeAPDU(apdu, res));
		assertEquals("6D00", reply());
		// The card's last command holds the header and all 300 data bytes but no Lc bytes, which
		// shows the long APDU arrived reassembled.
		assertEquals("00DA0000" + Common.base16Encode(data), Common.base16Encode(card.lastCommand));
	}

	@Test
	public void cancelledPinEntryEndsWithUserInterfaceEvent() {
		cards.nextEntry("1234");
		assertEquals(0, d.pin_cancelPINEntry());
		int rc = d.pin_displayMessageGetEncryptedPIN((byte) 0, "4761739001010010".getBytes(StandardCharsets.US_ASCII),
				(byte) 12, (byte) 4, null, res);
		assertEquals(ErrorCodeInfo.READER_STATUS + StandInCards.ENTRY_CANCELLED, rc);
		assertEquals("Reader: user interface event", ErrorCodeInfo.getErrorCodeDescription(rc));
	}

	@Test
	public void felicaReadsBackWhatWasWritten() {
		// The block list holds two 2-byte entries, for blocks 01 and 05, so the 32 bytes of data
		// fill two 16-byte blocks.
		byte[] service = hex("0900"), list = hex("80018005"), data = new byte[32];
		Arrays.fill(data, (byte) 0x5A);
		assertEquals(0, d.felica_write(service, 2, list, data, res));
		assertEquals(0, d.felica_read(service, 2, list, res));
		// The read reply has two zero status bytes before the 32 data bytes.
		assertEquals("0000" + Common.base16Encode(data), reply());
		// block 0x20 does not exist: the reader fails with the card's status flags
		assertEquals(ErrorCodeInfo.READER_STATUS + StandInReader.FAILED, d.felica_read(service, 1, hex("8020"), res));
		assertEquals("01A8", reply());
	}
}
