/*
 * Runs card payments against an XML payment host. During a card read it takes over the reader's
 * event listener, turns the card data the reader reports into an XML sale or authorization
 * request, posts it over HTTPS and hands the reply and a parsed receipt to a WorldpayListener.
 * executeTransaction handles follow-up types (completion, void, return, reversal, quick-chip
 * finish) at once from WorldPayData. For card reads it only starts the reader; the reader then
 * calls swipeMSRData or emvTransactionData, which pass through createQCKB, worldPayXML,
 * storeXMLRecord and postToWorldPay before endTransaction puts the app's listener back. A request
 * can instead be kept on external storage as a ten-line index record plus one XML file, which
 * forwardTransaction later sends or discards. Per-transaction state lives in instance fields
 * between the start call and the reader callbacks, and quick-chip card data lives in static fields
 * between a start and its finish.
 */
package com.zallatia.device;

import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Base64;

import com.zallatia.device.audiojack.UMLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Implements OnReceiverListener so it can replace the app's listener on the device while a
 * transaction runs. Events it does not consume itself are handed on to originalCallback.
 */
public class WorldPay implements OnReceiverListener{
	
	/**
	 * Bound to the Looper of the thread that built this object. doCompletion and doAuthentication
	 * are posted to it, so those device calls run after the current reader callback has returned
	 * rather than inside it.
	 */
	private Handler handler = null;

	/**
	 * Receipt built by ReceiptCTLS from the EMV tags and the host's XML reply. Its strings default
	 * to empty rather than null, so a receipt from a failed post still has usable fields.
	 */
	public static class ReceiptData {
		public boolean isApproved = false;
		public String result = "";
		public String transID = "";
		/**
		 * Replaced by ReceiptCTLS on every receipt: SWIPE when encrypted track 2 is present, CTLS
		 * for card type 1, otherwise CONTACT.
		 */
		public ENTRY_METHOD entryMethod = ENTRY_METHOD.ENTRY_METHOD_UNKNOWN;
		public String card = "";
		public String account = "";
		public String transType = "";
		public Date dateTime = new Date(System.currentTimeMillis());
		public String amount = "";
		public String aid = "";
		public String iad = "";
		public String authCode = "";
		public String cert = "";
		public String name = "";
		/**
		 * Stays UNKNOWN unless tag 9F34 or the signature checks in ReceiptCTLS pick NO_CVM or
		 * SIGNATURE.
		 */
		public CVM_TYPE cvm = CVM_TYPE.CVM_TYPE_UNKNOWN;
		/**
		 * Copied from currentData.transactionType, so it reports the requested type, not anything
		 * the host returned.
		 */
		public TRANSACTION_TYPE saleType = TRANSACTION_TYPE.TRANSACTION_TYPE_SALE;
	}
	
	/**
	 * Set on receipts only. NO_CVM comes from a 9F34 value starting 1F or 5F. SIGNATURE is set
	 * only on approved receipts.
	 */
	public enum CVM_TYPE {
		CVM_TYPE_UNKNOWN,
		CVM_TYPE_NO_CVM,    								// no CVM needed
		CVM_TYPE_SIGNATURE }    							// signature
	
	public enum ENTRY_METHOD {
		ENTRY_METHOD_UNKNOWN,
		ENTRY_METHOD_SWIPE,
		ENTRY_METHOD_CONTACT,
		ENTRY_METHOD_CTLS }
	
	/**
	 * Each constant's ordinal is written as TerminalEnvironmentCode in the request XML, so the
	 * order of the constants is part of the wire format. LOCAL_ATTENDED is 2, the WorldPayData
	 * default LOCAL_UNATTENDED is 3, and contactless reads always send 2.
	 */
	public enum TERMINAL_ENVIRONMENT_CODE_TYPE {
        TERMINAL_ENVIRONMENT_CODE_DEFAULT,
        TERMINAL_ENVIRONMENT_CODE_NO_TERMINAL,			// Transaction type where no terminal is involved.
        TERMINAL_ENVIRONMENT_CODE_LOCAL_ATTENDED,
        TERMINAL_ENVIRONMENT_CODE_LOCAL_UNATTENDED,
        TERMINAL_ENVIRONMENT_CODE_REMOTE_ATTENDED,
        TERMINAL_ENVIRONMENT_CODE_REMOTE_UNATTENDED,
        TERMINAL_ENVIRONMENT_CODE_ECOMMERCE
    }
	
	/**
	 * Ordinal sent as TerminalType; the default POINT_OF_SALE goes out as 1. Inserting or
	 * reordering constants changes what is sent.
	 */
	public enum TERMINAL_TYPE {
        TERMINAL_TYPE_UNKNOWN,
        TERMINAL_TYPE_POINT_OF_SALE,
        TERMINAL_TYPE_ECOMMERCE,
        TERMINAL_TYPE_MOTO,
        TERMINAL_TYPE_FUEL_PUMP,
        TERMINAL_TYPE_ATM,
        TERMINAL_TYPE_VOICE
    }
	
	/**
	 * Routes executeTransaction. COMPLETION, VOID, RETURN, both REVERSALs and QUICK_CHIP_FINISH
	 * are sent without reading a card. The other four types start a card read. worldPayXML uses a
	 * CreditCardSale root for SALE and both quick-chip types and a CreditCardAuthorization root
	 * for the rest.
	 */
	public enum TRANSACTION_TYPE {
		TRANSACTION_TYPE_SALE,
		TRANSACTION_TYPE_PRE_AUTH,
		TRANSACTION_TYPE_COMPLETION,
		TRANSACTION_TYPE_VOID,
		TRANSACTION_TYPE_RETURN,
		TRANSACTION_TYPE_CREDIT,
		TRANSACTION_TYPE_QUICK_CHIP_START,
		TRANSACTION_TYPE_QUICK_CHIP_FINISH,
		TRANSACTION_TYPE_REVERSAL_FULL,
		TRANSACTION_TYPE_REVERSAL_PARTIAL
	}
	
	/**
	 * Ordinal sent as TerminalCapabilityCode; the default CONTACTLESS_CHIP_READER is 7. The
	 * spelling of MAGSRIPE is part of the constant's name, and only position matters on the wire.
	 */
	public enum TERMINAL_CAPABILITY_CODE {
		TERMINAL_CAPABILITY_CODE_DEFAULT,					// default
		TERMINAL_CAPABILITY_CODE_UNKNOWN, 					// unknown
		TERMINAL_CAPABILITY_CODE_NO_TERMINAL,
		TERMINAL_CAPABILITY_CODE_MAGSRIPE_READER,
		TERMINAL_CAPABILITY_CODE_CONTACTLESS_MAGSTRIPE_READER,
		TERMINAL_CAPABILITY_CODE_KEY_ENTERED,
		TERMINAL_CAPABILITY_CODE_CHIP_READER,
		TERMINAL_CAPABILITY_CODE_CONTACTLESS_CHIP_READER
	}
	
	/**
	 * Ordinal sent as CardPresentCode; PRESENT is 2.
	 */
	public enum CARD_PRESENT_CODE {
		CARD_PRESENT_CODE_DEFAULT,
		CARD_PRESENT_CODE_UNKNOWN,
		CARD_PRESENT_CODE_PRESENT,						// card is physically present
		CARD_PRESENT_CODE_NOT_PRESENT					// card is not physically present
	}
	
	/**
	 * Ordinal sent as CardholderPresentCode; PRESENT is 2.
	 */
	public enum CARD_HOLDER_PRESENT_CODE {
		CARD_HOLDER_PRESENT_CODE_DEFAULT,
		CARD_HOLDER_PRESENT_CODE_UNKNOWN,
		CARD_HOLDER_PRESENT_CODE_PRESENT,					// cardholder present
		CARD_HOLDER_PRESENT_CODE_NOT_PRESENT,				// cardholder not present, unspecified reason
		CARD_HOLDER_PRESENT_CODE_MAIL_ORDER,				// cardholder not present, mail order
		CARD_HOLDER_PRESENT_CODE_PHONE_ORDER,				// cardholder not present, telephone order
		CARD_HOLDER_PRESENT_CODE_STANDING_AUTH,				// cardholder not present, standing authorization
		CARD_HOLDER_PRESENT_CODE_ECOMMERCE					// cardholder not present, ecommerce order
	}
	
	/**
	 * Ordinal sent as CardInputCode, so position matters. The callbacks set MAGSTRIPE_READ (2),
	 * CHIP_READ (6) or MAGSTRIPE_READ_CHIP_READ_FAILURE (9). worldPayXML may send
	 * CONTACTLESS_MAGSTRIPE_READ (3) or CONTACTLESS_CHIP_READ (7) in place of the stored value.
	 */
	public enum CARD_INPUT_CODE {
		CARD_INPUT_CODE_DEFAULT,
		CARD_INPUT_CODE_UNKNOWN,
		CARD_INPUT_CODE_MAGSTRIPE_READ,
		CARD_INPUT_CODE_CONTACTLESS_MAGSTRIPE_READ,
		CARD_INPUT_CODE_MANUAL_KEYED,						// manually keyed into Point of Sale (POS)
		CARD_INPUT_CODE_MANUAL_KEYED_MAGSTRIPE_FAILURE,		// magstripe read, failure
		CARD_INPUT_CODE_CHIP_READ,
		CARD_INPUT_CODE_CONTACTLESS_CHIP_READ,
		CARD_INPUT_CODE_MANUAL_KEYED_CHIP_READ_FAILURE,		// manually keyed

		CARD_INPUT_CODE_MAGSTRIPE_READ_CHIP_READ_FAILURE,	// track 2 is scanned in chip fallback
		CARD_INPUT_CODE_MAGSTRIPE_READ_NON_TECHNICAL_FALLBACK
	}
	
	/**
	 * Ordinal sent as MarketCode; the default RETAIL is 7. The trailing comma after the last
	 * constant is allowed in Java.
	 */
	public enum MARKET_CODE {
		MARKET_CODE_DEFAULT,
		MARKET_CODE_AUTO_RENTAL,
		MARKET_CODE_DIRECT_MARKETING,
		MARKET_CODE_ECOMMERCE,
		MARKET_CODE_FOOD_RESTAURANT,
		MARKET_CODE_HOTEL_LODGING,
		MARKET_CODE_PETROLEUM,
		MARKET_CODE_RETAIL,
		MARKET_CODE_QSR,
		MARKET_CODE_GROCERY,
	}
	
	/**
	 * Settings for one request, given by the caller. The object is also written back to: the XML
	 * builders replace null strings and store generated reference and ticket numbers, and the
	 * reader callbacks fill cardData, emvData, emvDataKSN, the track fields and cardInputCode.
	 */
	public static class WorldPayData {
		public MARKET_CODE marketCode = MARKET_CODE.MARKET_CODE_RETAIL;
		public String referenceNumber = "";
		public String ticketNumber = "";
		/**
		 * Default "01" is sent as given; only an empty or null value is replaced with "0001" when
		 * the XML is built.
		 */
		public String terminalID = "01";
		/**
		 * Sent verbatim as TransactionAmount. For card reads it is also parsed with
		 * Double.valueOf, and text that is not a number ends the start with 27392.
		 */
		public String amount = "";
		public String cardData = "";
		public String accountID = "";
		public String accountToken = "";
		public String acceptorID = "";
		public TERMINAL_ENVIRONMENT_CODE_TYPE terminalEnvironmentCode = TERMINAL_ENVIRONMENT_CODE_TYPE.TERMINAL_ENVIRONMENT_CODE_LOCAL_UNATTENDED;
		public TERMINAL_TYPE terminalType = TERMINAL_TYPE.TERMINAL_TYPE_POINT_OF_SALE;
		public TERMINAL_CAPABILITY_CODE terminalCapabilityCode = TERMINAL_CAPABILITY_CODE.TERMINAL_CAPABILITY_CODE_CONTACTLESS_CHIP_READER;
		public CARD_PRESENT_CODE cardPresentCode = CARD_PRESENT_CODE.CARD_PRESENT_CODE_PRESENT;
		public CARD_HOLDER_PRESENT_CODE cardHolderPresent = CARD_HOLDER_PRESENT_CODE.CARD_HOLDER_PRESENT_CODE_PRESENT;
		public CARD_INPUT_CODE cardInputCode = CARD_INPUT_CODE.CARD_INPUT_CODE_CHIP_READ;
		/**
		 * originalAmount, salesTax, tip and cashBack appear only in worldPayCompletionXML; a null
		 * value there is sent as 0.00.
		 */
		public String originalAmount = "0.00";
		public String transactionID = "";
		public String salesTax = "0.00";
		public String tip = "0.00";
		public String cashBack = "0.00";
		public TRANSACTION_TYPE transactionType = TRANSACTION_TYPE.TRANSACTION_TYPE_SALE;
		public boolean isTest = false;
		public boolean msrOnly = false;
		/**
		 * Passed unchanged to whichever device start call executeTransaction chooses.
		 */
		public int timeout = 30;
		/**
		 * When true the request carries DuplicateCheckDisableFlag set to 1; when false the element
		 * is left out.
		 */
		public boolean duplicateCheck = false;
		public boolean duplicateOverride = false;
		public boolean enableCTLS = false;
		/**
		 * True sends PartialApprovedFlag 0, false sends 1.
		 */
		public boolean declinePartial = false;
		/**
		 * These four are filled by createQCKB during a card read. For contactless, emvData holds
		 * the Base64 TLV list. quick-chip finish copies all four, together with cardData, from the
		 * captured start.
		 */
		public String emvData = "";
		public String emvDataKSN = "";
		public String emvDataTrack2 = "";
		public String emvDataTrack1 = "";

		/**
		 * When true, storeXMLRecord writes every built request to storage instead of sending it,
		 * and the caller is told "Transaction Record Stored".
		 */
		public boolean storeTransaction = false;
		/**
		 * A non-empty password marks the stored record as encrypted and passes its XML file
		 * through processXML. The same password must be given to forwardTransaction.
		 */
		public String storagePassword = "";
		/**
		 * Written as the record's memo line. retrieveXMLRecord accepts it as an alternative to the
		 * timestamp id, and its value ends at the first comma when read back.
		 */
		public String storageMemo = "";
		
		/**
		 * Sent with accountToken in the license query, which only runs outside test mode.
		 */
		public String license = "";
		/**
		 * When true and storeTransaction is false, the host is probed first and the request is
		 * stored only if the probe gets a status other than 200.
		 */
		public boolean storeOnHostNetworkError = false;
	}
	
	/**
	 * When true, each reply handed to the callback is prefixed with the indented request and a
	 * blank line.
	 */
	public boolean returnRequest = false;

	/**
	 * Non-null only while a transaction is being reported. endTransaction does nothing once it is
	 * cleared, which keeps a transaction from being reported twice.
	 */
	WorldpayListener myCallback = null;
	/**
	 * The device's listener saved by executeTransaction. It is restored by endTransaction,
	 * cancelTransaction or a failed start, and receives the display, contactless and connection
	 * events meanwhile.
	 */
	OnReceiverListener originalCallback = null;
	IDT_Device device = null;
	/**
	 * The same object as the data passed to executeTransaction. ReceiptCTLS and both reader
	 * callbacks dereference it, so it must stay set until endTransaction has built the receipt.
	 */
	WorldPayData currentData = null;
	/**
	 * When true, the built XML is handed to the callback instead of being posted.
	 */
	boolean _requestOnly = false;
	byte[] lastRawData = null;
	/**
	 * Raw swipe bytes. When non-null, createQCKB converts them with msrToKB instead of collecting
	 * EMV tags.
	 */
	byte[] msrData = null;
	boolean isEMV = false;
	/**
	 * Set by doCompletion once the kernel accepts the completion step. It lets the next
	 * emvTransactionData call build and post the request.
	 */
	boolean goOnline = false;
	/**
	 * Set for NEO2 Bluetooth and USB readers. Those start through device_startTransaction with a
	 * tag block, and the host result is shown on the reader.
	 */
	boolean isNEO = false;
	/**
	 * Set when a callback reports card type 1. It selects the application id and name, the
	 * contactless tag list, and Base64 output in createQCKB.
	 */
	boolean isCTLS = false;
	/**
	 * -1 means not yet known, 0 means the license check failed, 1 means it passed. Only 0 blocks
	 * live transactions.
	 */
	int hasLicense = -1;

	/**
	 * Static, so a QUICK_CHIP_START on one instance can be finished on another. endTransaction
	 * fills both, and every new card-read start clears them.
	 */
	static WorldPayData qcData = null;
	static IDTEMVData qcCard = null;

	/**
	 * Cardholder name and PAN that createQCKB sets only while still empty. writeFiles records them
	 * in the index line.
	 */
	String transName = "";
	String PAN = "";
	/**
	 * Filled by retrieveXMLRecord from the matched record for use by forwardTransaction: the
	 * stored host URL, the zero-based record number and the record id, which is also the XML file
	 * name.
	 */
	String strUrl = "";
	WorldPayData _data = null;
	int recordIdx = -1;
	String strId = null;

	/**
	 * Shows one line on the app's display in mode 3; does nothing when no original listener was
	 * saved.
	 */
	private void sendMessage( String msg)
	{
		if( originalCallback == null) return;
		
		originalCallback.lcdDisplay(3, new String[]{msg}, 0);
	}
	
	public WorldPay()
	{
		// Allows network and disk access on the calling thread. Without this, the direct HTTP
		// calls made from the callbacks and from executeTransaction would raise StrictMode
		// violations on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
		// new Handler() uses the current thread's Looper, so the object must be built on a thread
		// that has one or this line throws.
		handler = new Handler();
	}

	/**
	 * Builds a receipt from the reader's EMV data and, when non-empty, the request-plus-reply XML.
	 * emvData may be null, as for follow-up transactions, and approval then depends on the XML
	 * alone. Later checks override earlier ones, so an Approved or Declined ExpressResponseMessage
	 * has the last word. Reads currentData.transactionType, so currentData must be set. Ends by
	 * showing APPROVED or DECLINED on the app's display.
	 */
	public ReceiptData ReceiptCTLS(IDTEMVData emvData, String xml)
	{
		IDTMSRData card = null;
		if( emvData != null) {
			card = emvData.msr_cardData;
		}
		ReceiptData receipt = new ReceiptData();
		if( xml == null) xml = "";
		// With no XML, the starting decision is declined; only an approving EMV result can change
		// that before the reply checks.
		boolean isError = xml.isEmpty();
		receipt.saleType = currentData.transactionType;

		// When the EMV data has its own tag map, that map object is used, so the merges below also
		// write into emvData.unencryptedTags.
		Map<String, byte[]> dict = new Hashtable<String, byte[]>();
		if( emvData != null && emvData.unencryptedTags != null) {
			dict = emvData.unencryptedTags;
		}
		Map<String, byte[]> maskedTags = new Hashtable<String, byte[]>();
		if( emvData != null && emvData.maskedTags != null) {
			maskedTags = emvData.maskedTags;
		}

		// card data sent in the request
		if( xml != null && !xml.isEmpty()) {
			// The XML is the request followed by the reply. createQCKB puts tag DFEE25 first in a
			// contact request's MagneprintData, so a value starting with it is parsed as TLV and
			// its tags replace reader tags of the same name.
			String tagVal = Common.getXMLValue(xml, "MagneprintData");
			if( tagVal != null && !tagVal.isEmpty() && tagVal.startsWith("DFEE25")) {
				Map<String, byte[]> dict2 = Common.processTLVUnencrypted(Common.getByteArray(tagVal));
				for( Map.Entry<String, byte[]> kvp : dict2.entrySet()) {
					if( dict.containsKey(kvp.getKey())) {
						dict.remove(kvp.getKey());
					}
					dict.put(kvp.getKey(), kvp.getValue());
				}
			}
		}

		byte[] nestedTlv = null;
		// Tags nested inside FF8105 and then FF8106 are lifted to the top level, overwriting
		// same-named ones, so the single-tag lookups below also find them.
		if( dict.containsKey("FF8105")) {
			nestedTlv = dict.get("FF8105");
		}
		if( nestedTlv != null && nestedTlv.length > 0) {
			Map<String, byte[]> dict2 = Common.processTLVUnencrypted(nestedTlv);
			for( Map.Entry<String, byte[]> kvp : dict2.entrySet()) {
				if( dict.containsKey(kvp.getKey())) {
					dict.remove(kvp.getKey());
				}
				dict.put(kvp.getKey(), kvp.getValue());
			}
		}
		nestedTlv = null;
		if( dict.containsKey("FF8106")) {
			nestedTlv = dict.get("FF8106");
		}
		if( nestedTlv != null && nestedTlv.length > 0) {
			Map<String, byte[]> dict2 = Common.processTLVUnencrypted(nestedTlv);
			for( Map.Entry<String, byte[]> kvp : dict2.entrySet()) {
				if( dict.containsKey(kvp.getKey())) {
					dict.remove(kvp.getKey());
				}
				dict.put(kvp.getKey(), kvp.getValue());
			}
		}

		String transReason = "";
		if( emvData != null) {
			// a code with no final result of its own leaves the decision to the host's answer
			OnReceiverListener.EMV_RESULT_CODE_Types type = OnReceiverListener.EMV_RESULT_CODE_Types.EMV_RESULT_CODE_GO_ONLINE;
			for( OnReceiverListener.EMV_RESULT_CODE_Types e : OnReceiverListener.EMV_RESULT_CODE_Types.values()) {
				// The raw result is matched against each constant's val, and the first match wins.
				if( e.val == emvData.result) {
					type = e;
					break;
				}
			}
			switch( type) {
			case EMV_RESULT_CODE_APPROVED:
				transReason = "REASON: APPROVED";
				isError = false;
				break;
			case EMV_RESULT_CODE_OFFLINE_APPROVED:
				transReason = "REASON: APPROVED OFFLINE";
				isError = false;
				break;
			case EMV_RESULT_CODE_OFFLINE_DECLINED:
				transReason = "REASON: DECLINED OFFLINE";
				isError = true;
				break;
			case EMV_RESULT_CODE_DECLINED:
				transReason = "REASON: DECLINED";
				isError = true;
				break;
			case EMV_RESULT_CODE_CALL_YOUR_BANK:
				transReason = "CALL YOUR BANK";
				isError = true;
				break;
			case EMV_RESULT_CODE_NOT_ACCEPTED:
				transReason = "REASON: NOT ACCEPTED";
				isError = true;
				break;
			case EMV_RESULT_CODE_TIME_OUT:
				transReason = "TRANSACTION TIMEOUT";
				isError = true;
				break;
			case EMV_RESULT_CODE_CTLS_TWO_CARDS:
				transReason = "TWO CARDS DETECTED";
				isError = true;
				break;
			case EMV_RESULT_CODE_CTLS_TERMINATE:
				transReason = "REASON: TERMINATE";
				isError = true;
				break;
			case EMV_RESULT_CODE_CTLS_TERMINATE_TRY_ANOTHER:
				transReason = "TRY ANOTHER CARD";
				isError = true;
				break;
			case EMV_RESULT_CODE_TERMINATE:
				transReason = "REASON: FAILED";
				// XML text shorter than 35 characters is shown as the reason. endTransaction
				// passes getErrorString text here, so a reader error such as "no response from
				// reader" (23 characters) replaces REASON: FAILED.
				if( xml != null && !xml.isEmpty() && xml.length() < 35) {
					transReason = xml;
				}
				isError = true;
				break;
			case EMV_RESULT_CODE_ADVISE_REQUIRED:
				transReason = "ADVISE REQUIRED";
				isError = true;
				break;
			case EMV_RESULT_CODE_REVERSAL_REQUIRED:
				transReason = "REVERSAL REQUIRED";
				isError = true;
				break;
			case EMV_RESULT_CODE_ADVISE_REVERSAL_REQUIRED:
				transReason = "ADVISE REVERSAL REQUIRED";
				isError = true;
				break;
			case EMV_RESULT_CODE_NO_ADVISE_REVERSAL_REQUIRED:
				transReason = "NO ADVISE REVERSAL REQUIRED";
				isError = true;
				break;
			// Reached for GO_ONLINE and any value no case lists. isError still holds its empty-XML
			// value here, so with a reply present the reason reads REASON: APPROVED until the
			// reply checks run.
			default:
				transReason = isError ? "" : "REASON: APPROVED";
				break;
			}
		}

		// Only the first byte of FFEE1F is tested, yet at least two bytes are required. The same
		// tests then run on DFEE02, and a match there overwrites the reason set here.
		byte[] codes = null;
		if( dict.containsKey("FFEE1F")) {
			codes = dict.get("FFEE1F");
		}
		if( codes != null && codes.length > 1) {
			if( codes[0] == 0x20) {
				transReason = "CARD NOT SUPPORTED";
				isError = true;
			}
			if( codes[0] == 0x42 || codes[0] == 0x55) {
				transReason = "DECLINE OFFLINE";
				isError = true;
			}
			if( codes[0] == 0x27) {
				transReason = "NOT SUPPORTED";
				isError = true;
			}
		}
		codes = null;
		if( dict.containsKey("DFEE02")) {
			codes = dict.get("DFEE02");
		}
		if( codes != null && codes.length > 1) {
			if( codes[0] == 0x20) {
				transReason = "CARD NOT SUPPORTED";
				isError = true;
			}
			if( codes[0] == 0x42 || codes[0] == 0x55) {
				transReason = "DECLINE OFFLINE";
				isError = true;
			}
			if( codes[0] == 0x27) {
				transReason = "NOT SUPPORTED";
				isError = true;
			}
		}

		String tagVal2 = null;
		if( xml != null) {
			// Compared without regard to case. Any other message text, or no reply at all, leaves
			// the EMV-based decision in place.
			tagVal2 = Common.getXMLValue(xml, "ExpressResponseMessage");
			if( tagVal2 != null && tagVal2.toUpperCase().equals("APPROVED")) {
				transReason = tagVal2.toUpperCase();
				isError = false;
			}
			if( tagVal2 != null && tagVal2.toUpperCase().equals("DECLINED")) {
				transReason = tagVal2.toUpperCase();
				isError = true;
			}
		}
		receipt.isApproved = !isError;
		receipt.result = transReason;

		if( emvData != null && emvData.cardType != 1) {
			receipt.entryMethod = ENTRY_METHOD.ENTRY_METHOD_SWIPE;
		}

		// The PAN source is tried in order: DFEF5B, then DFEF5D, then masked tag 57. A non-empty
		// track 2 string from swipe data takes precedence over all three.
		byte[] panBytes = null;
		String pan = null;
		if( dict.containsKey("DFEF5B")) {
			panBytes = dict.get("DFEF5B");
		}
		if( panBytes == null && dict.containsKey("DFEF5D")) {
			panBytes = dict.get("DFEF5D");
		}
		if( panBytes == null && maskedTags.containsKey("57")) {
			panBytes = maskedTags.get("57");
		}
		// Decides the entry method on every receipt, replacing the swipe value set above:
		// encrypted track 2 means SWIPE, card type 1 means CTLS, anything else means CONTACT.
		if( card != null && card.encTrack2 != null && card.encTrack2.length > 0) {
			receipt.entryMethod = ENTRY_METHOD.ENTRY_METHOD_SWIPE;
		} else if( emvData != null && emvData.cardType == 1) {
			receipt.entryMethod = ENTRY_METHOD.ENTRY_METHOD_CTLS;
		} else {
			receipt.entryMethod = ENTRY_METHOD.ENTRY_METHOD_CONTACT;
		}
		if( card != null && card.track2 != null && card.track2.length() > 0) {
			pan = card.track2;
		} else if( panBytes != null && panBytes.length > 0) {
			pan = Common.getHexStringFromBytes(panBytes);
		} else {
			pan = "";
		}
		if( pan.length() > 0) {
			// Keeps only the text before the first '=', so "AAAA=BBBB" becomes "AAAA". When no '='
			// is present, the whole string stays.
			String[] ar = pan.split("=");
			pan = ar[0];
		}

		String name = "";
		byte[] nameBytes = null;
		if( dict.containsKey("5F20")) {
			nameBytes = dict.get("5F20");
		}
		// The name comes from tag 5F20, else from 5F20 inside the FFEE05 template, else from track
		// 1.
		if( nameBytes != null && nameBytes.length > 0) {
			name = new String(nameBytes);
		} else {
			if( dict.containsKey("FFEE05")) {
				nameBytes = dict.get("FFEE05");
			}
			if( nameBytes != null && nameBytes.length > 0) {
				nameBytes = Common.processTLVUnencrypted(nameBytes).get("5F20");
				if( nameBytes != null && nameBytes.length > 0) {
					name = new String(nameBytes);
				}
			}
		}
		if( name == null || name.length() == 0) {
			String track1 = null;
			if( card != null) {
				track1 = card.track1;
			}
			if( track1 == null && emvData != null && emvData.msr_cardData != null) {
				track1 = emvData.msr_cardData.track1;
			}
			if( track1 != null && track1.length() > 0 && (name == null || name.length() == 0)) {
				// Track 1 fields are split on '^', and the second is taken as the name:
				// "B1234^SURNAME/GIVEN^rest" gives "SURNAME/GIVEN".
				String[] strs = track1.split("\\^");
				if( strs.length > 1) {
					name = strs[1];
				}
			}
		}

		String aid = "";
		byte[] aidBytes = null;
		// The AID is taken from tag 84, falling back to 9F06, as uppercase-free hex text from
		// Common.
		if( dict != null && dict.containsKey("84")) {
			aidBytes = dict.get("84");
		}
		if( aidBytes == null && dict != null && dict.containsKey("9F06")) {
			aidBytes = dict.get("9F06");
		}
		if( aidBytes != null) {
			aid = Common.getHexStringFromBytes(aidBytes);
		}

		String transType = "";
		byte[] transTypeBytes = null;
		if( dict.containsKey("9C")) {
			transTypeBytes = dict.get("9C");
		}
		if( transTypeBytes != null) {
			transType = Common.getHexStringFromBytes(transTypeBytes);
		}

		// When XML is present, the host's CardNumberMasked replaces the card-derived PAN entirely.
		// If that element is missing, the account ends up empty.
		if( xml != null && xml.length() > 0) {
			pan = Common.getXMLValue(xml, "CardNumberMasked");
			if( pan == null) pan = "";
		}
		// Anything longer than six characters is reduced to twelve asterisks plus its last four:
		// "123456******7890" becomes "************7890". Shorter values are shown as they are.
		if( pan.length() > 6) {
			receipt.account = "************" + pan.substring(pan.length() - 4, pan.length());
		} else {
			receipt.account = pan;
		}
		receipt.transType = transType;
		receipt.dateTime = new Date(System.currentTimeMillis());
		if( xml != null && xml.length() > 0) {
			// ApprovedAmount, ApprovalNumber and TransactionID come only from the XML. Without a
			// reply they keep their empty defaults.
			receipt.amount = Common.getXMLValue(xml, "ApprovedAmount");
			if( receipt.amount == null) receipt.amount = "";
		}

		String iad91 = "";
		byte[] iad91Bytes = null;
		if( dict != null && dict.containsKey("91")) {
			iad91Bytes = dict.get("91");
		}
		if( iad91Bytes != null) {
			iad91 = Common.getHexStringFromBytes(iad91Bytes);
		}
		receipt.aid = aid;
		if( xml != null && xml.length() > 0) {
			receipt.authCode = Common.getXMLValue(xml, "ApprovalNumber");
			if( receipt.authCode == null) receipt.authCode = "";
			receipt.transID = Common.getXMLValue(xml, "TransactionID");
			if( receipt.transID == null) receipt.transID = "";
		}

		String aac = "";
		byte[] aacBytes = null;
		if( dict.containsKey("9F26")) {
			aacBytes = dict.get("9F26");
		}
		if( aacBytes != null) {
			aac = Common.getHexStringFromBytes(aacBytes);
		}
		if( name == null) name = "";

		boolean hasSig = false;
		String cvm = "";
		byte[] cvmBytes = null;
		if( dict.containsKey("9F34")) {
			cvmBytes = dict.get("9F34");
		}
		if( cvmBytes != null) {
			cvm = Common.getHexStringFromBytes(cvmBytes);
		}
		if( !cvm.isEmpty()) {
			// 9F34 is read as hex text. A first byte of 1E or 5E asks for a signature; 1F or 5F
			// sets NO_CVM and no signature.
			if( cvm.toUpperCase().startsWith("1E") || cvm.toUpperCase().startsWith("5E")) {
				hasSig = true;
			} else if( cvm.toUpperCase().startsWith("1F") || cvm.toUpperCase().startsWith("5F")) {
				receipt.cvm = CVM_TYPE.CVM_TYPE_NO_CVM;
				hasSig = false;
			}
		}
		if( !hasSig) {
			byte[] ttq = null;
			if( dict.containsKey("9F66")) {
				ttq = dict.get("9F66");
			}
			// When 9F34 did not ask for a signature, a four-byte 9F66 whose second byte has bit
			// 0x40 set does.
			if( ttq != null && ttq.length == 4 && (ttq[1] & 0x40) == 0x40) {
				hasSig = true;
			}
		}
		byte[] tag9F71 = null;
		if( dict.containsKey("9F71")) {
			tag9F71 = dict.get("9F71");
		}
		// A four-byte 9F71 replaces the decision outright, setting or clearing the signature flag
		// from bit 0x40 of its first byte.
		if( tag9F71 != null && tag9F71.length == 4) {
			hasSig = (tag9F71[0] & 0x40) == 0x40;
		}
		receipt.name = name;
		// Only approved receipts are marked for signature. A declined one keeps UNKNOWN, or NO_CVM
		// if 9F34 set it.
		if( !isError && hasSig) {
			receipt.cvm = CVM_TYPE.CVM_TYPE_SIGNATURE;
		}

		if( receipt.isApproved) {
			sendMessage("APPROVED");
		} else {
			sendMessage("DECLINED");
		}
		return receipt;
	}

    /**
     * XORs each character with the password character at the same position modulo the password
     * length, so a second call with the same password restores the text. With password "ab",
     * positions 0, 2 and 4 use 'a' and 1, 3 and 5 use 'b'. An empty password makes the modulo
     * throw ArithmeticException, and both callers check for that first.
     */
    private String processXML(String WPdata, String password) {
	    StringBuilder processedXML = new StringBuilder(WPdata);
        for (int i = 0; i < WPdata.length(); i++) {
            char ch = (char) (((WPdata.charAt(i)) ^ (password.charAt(i % password.length()))));
            processedXML.setCharAt(i, ch);
        }
        return processedXML.toString();
    }

    /**
     * Appends a ten-line record to wp_records.txt on external storage and writes the request to
     * <id>.txt. The id is the millisecond timestamp with '-', ' ' and ':' turned into '_', giving
     * the pattern yyyy_MM_dd_HH_mm_ss_SSS. retrieveXMLRecord reads these lines by position and
     * fixed prefix lengths, so their order and the single space after each colon must not change.
     * Returns false on any IOException.
     */
    private boolean writeFiles(WorldPayData data, String WPdata)
	{
		try {
			String path = Environment.getExternalStorageDirectory().toString();
			String fileNameWithPath = path + File.separator + "wp_records.txt";

			File records = new File(fileNameWithPath);
			// Append mode keeps earlier records. Two requests stored within the same millisecond
			// would get the same id and file name.
			FileWriter writer = new FileWriter(records, true);
			
			SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss:SSS", Locale.US );
			Date now = new Date();
			String timestamp = formatter.format(now);
			String temp = "\"timestamp\": \"" + timestamp + "\",\n";
			writer.append(temp);
			timestamp = timestamp.replace( "-", "_");
			timestamp = timestamp.replace(" ", "_");
			timestamp = timestamp.replace(":", "_");
			temp = "\"id\": \"" + timestamp + "\",\n";
			writer.append(temp);
			// transName and PAN are the values createQCKB gathered. For follow-up types that read
			// no card, they hold whatever earlier reads left.
			temp = "\"name\": \"" + transName + "\",\n";
			writer.append(temp);
			temp = "\"pan\": \"" + PAN + "\",\n";
			writer.append(temp);
			temp = "\"amount\": \"" + data.amount + "\",\n";
			writer.append(temp);
			temp = "\"transactionID\": \"" + data.transactionID + "\",\n";
			writer.append(temp);
			// Always written empty, but still needed as a line so each record stays exactly ten
			// lines long.
			temp = "\"paymentAccountID\": \"\",\n";
			writer.append(temp);
			temp = "\"encrypted\": \"" + ((data.storagePassword != null && data.storagePassword.length() > 0) ? "true" : "false") + "\",\n";
			writer.append(temp);
			// The host is stored by URL. forwardTransaction treats an exact match with the
			// certification URL as test mode.
			temp = "\"url\": \"" + (data.isTest ? "https://certtransaction.elementexpress.com" : "https://transaction.elementexpress.com") + "\",\n";
			writer.append(temp);
			temp = "\"memo\": \"" + data.storageMemo + "\",\n";
			writer.append(temp);
			writer.flush();
			writer.close();

			fileNameWithPath = path + File.separator + timestamp + ".txt";
			File xmlFile = new File(fileNameWithPath);
			// Overwrite mode, one file per record, named after the id just written to the index.
			writer = new FileWriter(xmlFile, false);
			
			if( data.storagePassword != null && data.storagePassword.length() > 0) {
				temp = processXML(WPdata, data.storagePassword);
			} else {
				temp = WPdata;
			}
			writer.append( temp);
			writer.flush();
			writer.close();

			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Scans wp_records.txt ten lines at a time for a record whose id or memo equals id, then reads
	 * that record's XML file, reversing processXML when the record is marked encrypted. On a
	 * match, strId, strUrl and recordIdx are left set for forwardTransaction; with no match
	 * recordIdx becomes -1. Returns null when nothing matches, when the password is missing or
	 * wrong, on I/O errors, and after a bypassProcessing delete.
	 */
	private String retrieveXMLRecord(String id, String password, boolean bypassProcessing)
	{
		try {
			String path = Environment.getExternalStorageDirectory().toString();
			String fileNameWithPath = path + File.separator + "wp_records.txt";

			File file = new File(fileNameWithPath);
			BufferedReader br = new BufferedReader(new FileReader(file));

			// A ten-slot ring indexed by idx % 10. Only the id, encrypted, url and memo lines are
			// parsed; the others are just consumed.
			String[] st = new String[10];
			int idx = 0;
			boolean found = false;
			boolean encrypted = false;
			strId = null;
			String _memo = null;
			strUrl = null;
			recordIdx = 0;
				
			// each record is 10 lines
			while ((st[idx % 10] = br.readLine()) != null) {
				// The line read in the loop condition is the timestamp, which is not parsed.
				idx++;

				if ((st[idx % 10] = br.readLine()) == null) break;
				if (st[idx % 10].startsWith("\"id\"")) {
					int end = st[idx % 10].indexOf(',');
					// The prefix "id": " is 7 characters, and end - 1 drops the closing quote. For
					// "id": "X", the comma is at 9, so substring(7, 8) is "X".
					strId = st[idx % 10].substring(7, end - 1);
				}
				idx++;
				if ((st[idx % 10] = br.readLine()) == null) break;

				idx++;
				if ((st[idx % 10] = br.readLine()) == null) break;
				idx++;
				if ((st[idx % 10] = br.readLine()) == null) break;
				idx++;
				if ((st[idx % 10] = br.readLine()) == null) break;
				idx++;
				if ((st[idx % 10] = br.readLine()) == null) break;

				idx++;
				if ((st[idx % 10] = br.readLine()) == null) break;
				if (st[idx % 10].startsWith("\"encrypted\"")) {
					int end = st[idx % 10].indexOf(',');
					// The prefix "encrypted": " is 14 characters. Any value other than true counts
					// as not encrypted.
					if (st[idx % 10].substring(14, end - 1).equals("true")) {
						encrypted = true;
					} else {
						encrypted = false;
					}
				}
				idx++;
				if ((st[idx % 10] = br.readLine()) == null) break;
				if (st[idx % 10].startsWith("\"url\"")) {
					int end = st[idx % 10].indexOf(',') - 1;
					// "url": "", has its comma at 9, so end is 8 for an empty value, which the
					// substring call could not handle.
					if( end == 8) {
						strUrl = "";
					} else {
						strUrl = st[idx % 10].substring(8, end);
					}
				}

				idx++;
				if ((st[idx % 10] = br.readLine()) == null) break;
				if (st[idx % 10].startsWith("\"memo\"")) {
					int end = st[idx % 10].indexOf(',') - 1;
					// Same test for memo, whose prefix is 9 characters, so an empty memo gives end
					// 9.
					if( end == 9) {
						_memo = "";
					} else {
						_memo = st[idx % 10].substring(9, end);
					}
				}

				// After the tenth read, idx is a multiple of 10 again, so the next record starts
				// in slot 0.
				idx++;

				// A record matches by its timestamp id or by its memo, and the first match in file
				// order wins.
				if (strId.equals(id) || _memo.equals(id)) {
					found = true;
					break;
				}

				// Counts the records before the match, giving the zero-based number used by the
				// delete copies.
				recordIdx++;
			}
			br.close();
			
			if( found) {
				// A delete of an encrypted record without a password stops here, before any file
				// is read or removed.
				if( bypassProcessing && encrypted && (password == null || password.length() <= 0)) {
				    return null;
                }
				fileNameWithPath = path + File.separator + strId + ".txt";

				file = new File(fileNameWithPath);

				Scanner sc = new Scanner(file);
				// The \Z delimiter makes next() return the whole file as one token.
				sc.useDelimiter("\\Z");
				String xmlStr = sc.next();
				sc.close();

				if( encrypted) {
					if( password != null && password.length() > 0) {
						xmlStr = processXML( xmlStr, password);
						// Processing with a wrong password yields text without the request's
						// namespace attribute, which is how a wrong password is detected.
						if( xmlStr.contains( " xmlns=\"https://transaction.elementexpress.com\">") == false) {
						    return null;
                        }
					} else {
					    return null;
                    }
				}
				if( bypassProcessing) {				// removes the stored record and its file
					file.delete();

					fileNameWithPath = path + File.separator + "wp_records.txt";
					file = new File(fileNameWithPath);
					br = new BufferedReader(new FileReader(file));

					fileNameWithPath = path + File.separator + "wp_records_new.txt";
					File records = new File(fileNameWithPath);
					FileWriter writer = new FileWriter(records, false);

					idx = 0;
					// Copies every ten-line record except number recordIdx into
					// wp_records_new.txt. A short final record stops the copy at its first missing
					// line.
					while( (st[0] = br.readLine()) != null) {
						if( idx != recordIdx) {
							writer.append(st[0] + "\n");
						}

						if( (st[0] = br.readLine()) == null) break;
						if( idx != recordIdx) {
							writer.append(st[0] + "\n");
						}

						if( (st[0] = br.readLine()) == null) break;
						if( idx != recordIdx) {
							writer.append(st[0] + "\n");
						}

						if( (st[0] = br.readLine()) == null) break;
						if( idx != recordIdx) {
							writer.append(st[0] + "\n");
						}

						if( (st[0] = br.readLine()) == null) break;
						if( idx != recordIdx) {
							writer.append(st[0] + "\n");
						}

						if( (st[0] = br.readLine()) == null) break;
						if( idx != recordIdx) {
							writer.append(st[0] + "\n");
						}

						if( (st[0] = br.readLine()) == null) break;
						if( idx != recordIdx) {
							writer.append(st[0] + "\n");
						}

						if( (st[0] = br.readLine()) == null) break;
						if( idx != recordIdx) {
							writer.append(st[0] + "\n");
						}

						if( (st[0] = br.readLine()) == null) break;
						if( idx != recordIdx) {
							writer.append(st[0] + "\n");
						}

						if( (st[0] = br.readLine()) == null) break;
						if( idx != recordIdx) {
							writer.append(st[0] + "\n");
						}

						idx++;
					}
					br.close();
					writer.flush();
					writer.close();

					// The copy is renamed over wp_records.txt, replacing the old index.
					records.renameTo( file);
                    // The delete path also returns null; forwardTransaction reports a null with
                    // bypassProcessing set as a removal.
                    return null;
				} else {
					return xmlStr;
				}
			} else {
				// Tells forwardTransaction's cleanup that no record matched.
				recordIdx = -1;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Decides whether a built request is kept on storage instead of being returned or posted. True
	 * means it was written, and callers then end with "Transaction Record Stored". An empty
	 * request is never stored.
	 */
	private boolean storeXMLRecord(WorldPayData data, String WPdata)
	{
		if( WPdata == null || WPdata.length() <= 0) {
			return false;
		}

		// storeTransaction takes precedence and stores without checking the network.
		if( data.storeTransaction) {
			return( writeFiles( data, WPdata));
		}

		if( data.storeOnHostNetworkError) {
			// Probes the host root with HttpURLConnection's default GET and a 10-second connect
			// timeout. A 200 reply means the host is reachable, so the request is not stored and
			// goes out normally.
			try {
				String strURL;

				if( data.isTest ) {
					strURL = "https://certtransaction.elementexpress.com";
				} else {
					strURL = "https://transaction.elementexpress.com";
				}
				URL url = new URL( strURL);
				HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
				urlc.setRequestProperty("User-Agent", "IDTech Android SDK");
				urlc.setRequestProperty("Connection", "close");
				urlc.setConnectTimeout(10 * 1000);
				urlc.connect();
				if (urlc.getResponseCode() == 200) {
					return false;			// online
				}
				// Any status other than 200 stores the request.
				return writeFiles( data, WPdata);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * Starts one transaction and returns 0 or an error code. Follow-up types finish before
	 * returning, with the reply delivered through callback. Card-read types only start the reader;
	 * the result arrives later through swipeMSRData or emvTransactionData. Returns 4 for null data
	 * or callback, a missing quick-chip capture or a null device; 61082 when the license check
	 * failed; 27392 for an amount that is not a number; otherwise the device start code.
	 */
	public int executeTransaction(IDT_Device idt_device, WorldPayData data, WorldpayListener callback ,boolean requestOnly)
	{
        if( data == null || callback == null) {
            return 4;            // wrong parameter
        }
		_data = data;
		
		currentTransactionData = null;
		// Checked once per instance outside test mode. A result of 1 or 0 is kept; -1, from an
		// empty reply or a failed query, leaves the check to run again on the next call.
		if( data.isTest == false && hasLicense == -1 ) {
			String lurl = "https://licensing.example/License?Mode=Validate&License=" + data.license + "&AccountToken=" + data.accountToken;
			hasLicense = checkLicense( lurl, 20 * 1000);
        }
		
		if( data.isTest == false && hasLicense == 0) {
			return(61082);
        }

		// Finishes a quick-chip sale with the card data captured when QUICK_CHIP_START's read
		// ended. Without such a capture it returns 4.
		if(data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_QUICK_CHIP_FINISH) {
			if( qcData == null) {
			    return 4;		// wrong parameter
            }
            
			data.cardData = qcData.cardData;
			data.emvData = qcData.emvData;
			data.emvDataKSN = qcData.emvDataKSN;
            data.emvDataTrack1 = qcData.emvDataTrack1;
            data.emvDataTrack2 = qcData.emvDataTrack2;
		}
		
		if(data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_COMPLETION ||
		   data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_VOID ||
		   data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_REVERSAL_FULL ||
		   data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_REVERSAL_PARTIAL ||
           data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_RETURN ||
           data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_QUICK_CHIP_FINISH) {
			 String WPdata = "";

			if(data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_QUICK_CHIP_FINISH) {
				// quick-chip finish sends the full sale XML with the captured card data. The other
				// follow-ups send the completion XML, which refers to the earlier transaction by
				// transactionID.
				WPdata = worldPayXML(data);
			} else {
				WPdata = worldPayCompletionXML(data);
			}

			// Storage is checked before requestOnly, so a stored request is never also handed back
			// as XML.
			if( storeXMLRecord( data, WPdata)) {
                callback.WorldPayCallback("Transaction Record Stored", 0, 0);
                callback.WPCallback("Transaction Record Stored", 0, 0, null, null);
                return 0;
			}

			if (requestOnly == true) {
                callback.WorldPayCallback(WPdata, 0, 0);
                callback.WPCallback(WPdata, 0, 0, null, null);
                return 0;
            }

			// Timeout is 20 seconds. An empty string means the post failed or the reply could not
			// be parsed.
			String response = postToWorldPay( data.isTest, WPdata, 20 * 1000);
			
			if( returnRequest) {
				response = PrettyXml( WPdata) + "\r\n\r\n" + response;
			}

			// Appending the reply to the request lets ReceiptCTLS read request and reply fields
			// from one string. When the reply is empty, "" is passed instead, so the receipt
			// depends on qcCard's EMV result alone and, without qcCard, comes out declined.
			WPdata += response;

			// currentData is set only for ReceiptCTLS and cleared right after. The device listener
			// is not touched on this path.
			currentData = data;
			ReceiptData receipt = ReceiptCTLS( qcCard, response.isEmpty() ? "" : WPdata);
			
            callback.WorldPayCallback(response, 0, 0);
            callback.WPCallback(response, 0, 0, null, receipt);
			currentData = null;

            return 0;
		} else {
            // Any new card-read start drops a previous quick-chip capture, so a QUICK_CHIP_FINISH
            // must come before the next card read.
            qcData = null;
            qcCard = null;
			if( idt_device == null) {
				return 4;		// wrong parameter
			}
			device = idt_device;

            ReaderInfo.DEVICE_TYPE mytype = device.device_getDeviceType();
            if (mytype == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
                    mytype == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
                isNEO = true;
            }

			// Per-transaction state is reset here because these fields live on the instance and
			// keep their values from the previous read.
			_requestOnly = requestOnly;
			isCTLS = false;
			firstACData = null;
			msrData = null;
			
			myCallback = callback;
			// Saves the app's listener and puts this object in its place. The failure exits below
			// and endTransaction put it back.
			originalCallback = device.m_recListener;
			currentData = data;
			device.m_recListener = this;
			
			// Turns off the automatic authenticate and complete steps, so those steps are driven
			// from emvTransactionData through doAuthentication and doCompletion.
			IDT_Device.emv_setAutoAuthenticateTransaction(false);
            IDT_Device.emv_setAutoCompleteTransaction(false);
            
			goOnline = false;
			isEMV = false;
			int rt = 0;
			double amount = 0;
			try {
				// "12.50" gives 12.5. Empty text or null throws, and the handler restores the
				// listener before returning 27392.
				amount = Double.valueOf(data.amount);
            } catch (Exception e) {
				device.m_recListener = originalCallback;
				currentData = null;
				return 27392;    	// unknown parameter
            }

            IDT_Device.maxLoopNum = 2;

			// NEO2 readers take one of three tag blocks, chosen by msrOnly, then enableCTLS, then
			// neither. Other readers use a plain swipe, device_startTransaction, or
			// emv_startTransaction for contact with swipe fallback.
			if( isNEO) {
			    byte[] tags = null;
				if( data.msrOnly) {
                    tags = Common.getByteArray( "DFEF370101DFED460101");
                } else if( data.enableCTLS) {
                    tags = Common.getByteArray( "DFEF370107DFED460101");
                } else {
                    tags = Common.getByteArray( "DFEF370105DFED460101");        // EMV and MSR
                }
                rt = device.device_startTransaction( amount, 0, 0, data.timeout, tags);
            } else if( data.msrOnly) {
				rt = device.msr_startMSRSwipe();
			} else if( data.enableCTLS) {
                rt = device.device_startTransaction(amount, 0, 0, data.timeout, null);
            } else {
				rt = device.emv_startTransaction( amount, 0, 0, data.timeout, null, false);      // EMV and MSR
			}

			// The device start code 61027 is treated as a successful start.
			if( rt == 61027) {
				rt = 0;
            }
			// On a failed start, the app's listener is restored and this object stops reporting,
			// because no callback will arrive to end the transaction.
			if( rt != 0) {
				currentData = null;
				device.m_recListener = originalCallback;
				myCallback = null;
			} else {
				sendMessage("PRESENT CARD");
			}

			return rt;
		}
	}

	/**
	 * Sends a stored request found by id or memo or, with bypassProcessing, deletes it unsent.
	 * After a non-empty reply it deletes the record and its XML file, then reports the reply.
	 * Returns 10 when nothing usable was retrieved, no reply came, or the cleanup threw. The host
	 * comes from the stored url line, not from any WorldPayData.
	 */
	public int forwardTransaction(WorldpayListener callback, String forwardID, String password, boolean bypassProcessing)
	{
		// Kept after the call returns; endTransaction is not involved on this path.
		myCallback = callback;
		String xml = retrieveXMLRecord(forwardID, password, bypassProcessing);

		if( xml == null) {
			if (bypassProcessing) {
				// strId is the id retrieveXMLRecord last matched.
				myCallback.WorldPayCallback(strId + " was removed\n", 0, 0);
				myCallback.WPCallback(strId + " was removed\n", 0, 0, null, null);
				return 0;
			}
			return 10;      // err response or data
		}

		boolean isTest = false;
		// Only an exact match with the certification URL selects test mode; every other stored
		// value goes to production.
		if( strUrl.equals( "https://certtransaction.elementexpress.com")) {
			isTest = true;
		}

		String response = postToWorldPay(isTest, xml, 20 * 1000);
		if( response.isEmpty()) {
			return 10;      // no answer from the host: the record stays for a later forward
		}

		// Prefixing is done before the cleanup, so the request text still comes from the retrieved
		// XML.
		if (returnRequest) {
			response = PrettyXml(xml) + "\r\n\r\n" + response;
		}

		try {
			// now get rid of the entry and the file
			String path = Environment.getExternalStorageDirectory().toString();
			String fileNameWithPath = path + File.separator + strId + ".txt";

			File file = new File(fileNameWithPath);
			file.delete();

			fileNameWithPath = path + File.separator + "wp_records.txt";
			file = new File(fileNameWithPath);
			BufferedReader br = new BufferedReader(new FileReader(file));

			fileNameWithPath = path + File.separator + "wp_records_new.txt";
			File records = new File(fileNameWithPath);
			FileWriter writer = new FileWriter(records, false);

			String temp;
			int idx = 0;

			// The same ten-line copy as in retrieveXMLRecord, skipping the record number that the
			// lookup left in recordIdx.
			while( (temp = br.readLine()) != null) {
				if( idx != recordIdx) {
					writer.append(temp + "\n");
				}

				if( (temp = br.readLine()) == null) break;
				if( idx != recordIdx) {
					writer.append(temp + "\n");
				}

				if( (temp = br.readLine()) == null) break;
				if( idx != recordIdx) {
					writer.append(temp + "\n");
				}

				if( (temp = br.readLine()) == null) break;
				if( idx != recordIdx) {
					writer.append(temp + "\n");
				}

				if( (temp = br.readLine()) == null) break;
				if( idx != recordIdx) {
					writer.append(temp + "\n");
				}

				if( (temp = br.readLine()) == null) break;
				if( idx != recordIdx) {
					writer.append(temp + "\n");
				}

				if( (temp = br.readLine()) == null) break;
				if( idx != recordIdx) {
					writer.append(temp + "\n");
				}

				if( (temp = br.readLine()) == null) break;
				if( idx != recordIdx) {
					writer.append(temp + "\n");
				}

				if( (temp = br.readLine()) == null) break;
				if( idx != recordIdx) {
					writer.append(temp + "\n");
				}

				if( (temp = br.readLine()) == null) break;
				if( idx != recordIdx) {
					writer.append(temp + "\n");
				}

				idx++;
			}
			br.close();
			writer.flush();
			writer.close();

			records.renameTo( file);
		} catch (IOException e) {
			e.printStackTrace();
            // On this path the reply is not delivered to the callback.
            return 10;      // err response or data
		}

		myCallback.WorldPayCallback(response, 0, 0);
		myCallback.WPCallback(response, 0, 0, null, null);
		return 0;
	}
	
	/**
	 * Cancels a started card read. Returns 27136 when no transaction is active, judged by
	 * currentData being null. The listener is restored and myCallback cleared before the device
	 * call, so events the cancel triggers go to the app and endTransaction reports nothing.
	 */
	public int cancelTransaction()
	{
		if( currentData == null) {
		    return 27136;     // unsupported command
        }
		
		device.m_recListener = originalCallback;
		myCallback = null;
		int rt = device.device_cancelTransaction();
		currentData = null;
		
		return rt;
	}
	
	/**
	 * The single exit for card-read transactions. It reports reason (the reply, the request or
	 * error text) to both callback methods with a receipt, then restores the app's listener and
	 * clears per-transaction state. Does nothing once myCallback is null, so a call after the
	 * transaction already ended or was cancelled is ignored.
	 */
	private void endTransaction(String reason, int return_code, int emvCode, IDTEMVData emvData)
	{
		boolean reqOnly = _requestOnly;

		// A quick-chip start ends by keeping its data and card read in the static fields for a
		// later QUICK_CHIP_FINISH. The reason is replaced by a fixed message, and no receipt is
		// built.
		if( currentData != null && currentData.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_QUICK_CHIP_START) {
			reason = "QUICKCHIP DATA CAPTURED";
			qcData = currentData;
			qcCard = emvData;
			reqOnly = true;
        }

		// Must match the literal the callers pass exactly. A stored request gets no receipt
		// because nothing was sent.
		if( reason.equals("Transaction Record Stored")) {
			reqOnly = true;
		}

		if( myCallback != null) {
        	ReceiptData receipt = null;

        	if( reqOnly == false) {
				// The reply text is passed as ReceiptCTLS's XML. This runs before currentData is
				// cleared, because ReceiptCTLS reads it.
				receipt = ReceiptCTLS(emvData, reason);
			}
        	
			myCallback.WorldPayCallback(reason, return_code, emvCode);
			myCallback.WPCallback(reason, return_code, emvCode, emvData, receipt);
			
			// Restored only after both callbacks have run, so events during the callbacks still
			// pass through this object.
			device.m_recListener = originalCallback;
			myCallback = null;
			currentData = null;
            currentTransactionData = null;
            firstACData = null;
        }
	}

	/**
	 * Re-indents XML through a DOM parse and an identity transform. Returns "" for empty or
	 * unparsable input, which postToWorldPay's callers use as the sign that a post failed.
	 */
	private String PrettyXml(String xml){
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setValidating(false);
			// the response comes from the network, so no document type declarations or entities
			try {
				// If the parser does not support this feature, the exception is ignored and
				// parsing goes on without it.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception ignored) {
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource inputSource = new InputSource(new StringReader(xml));
			Document doc = db.parse(inputSource);

			Transformer tf = TransformerFactory.newInstance().newTransformer();
			tf.setOutputProperty("encoding", "UTF-8");
			tf.setOutputProperty("indent", "yes");
			Writer out = new StringWriter();
			tf.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		}catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Contactless transactions send 11655 as ApplicationID and all others 11654. isCTLS is last
	 * set by a reader callback, so follow-up types use whatever the last read left.
	 */
	private String applicationID() {
		if( isCTLS == true) {
			return("11655");
		} else {
			return("11654");
		}
	}
	
    /**
     * Builds the sale or authorization request from data. Null strings become empty, and generated
     * reference and ticket numbers are written back into data, so a stored or re-sent request
     * keeps them. Card data takes one of three forms, by priority: emvDataTrack1, then emvData,
     * then cardData. device must already be set on this instance, because the reader is asked for
     * its kernel version.
     */
    public String worldPayXML( WorldPayData data)
    {
    	if( data == null) return( "");
    	
    	if( data.ticketNumber == null) data.ticketNumber = "";
		if( data.referenceNumber == null) data.referenceNumber = "";
		if( data.cardData == null) data.cardData = "";
		if( data.emvData == null) data.emvData = "";
		if( data.terminalID == null) data.terminalID = "";
		if( data.amount == null) data.amount = "";
		if( data.accountID == null) data.accountID = "";
		if( data.accountToken == null) data.accountToken = "";
		if( data.acceptorID == null) data.acceptorID = "";

    	StringBuilder sb = new StringBuilder();

		if( data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_SALE || 
		    data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_QUICK_CHIP_FINISH ||
            data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_QUICK_CHIP_START) {
			sb.append( "<CreditCardSale xmlns=\"https://transaction.elementexpress.com\">\r\n");
		} else {
			sb.append( "<CreditCardAuthorization xmlns=\"https://transaction.elementexpress.com\">\r\n");
		}
		sb.append( "    <Credentials>\r\n");
		sb.append( "        <AccountID>");
		sb.append( data.accountID);
		sb.append( "</AccountID>\r\n");
		sb.append( "        <AccountToken>");
		sb.append( data.accountToken);
		sb.append( "</AccountToken>\r\n");
		sb.append( "        <AcceptorID>");
		sb.append( data.acceptorID);
		sb.append( "</AcceptorID>\r\n");
		sb.append( "    </Credentials>\r\n");
		sb.append( "    <Application>\r\n");
		sb.append( "        <ApplicationID>");
		sb.append( applicationID());
		sb.append( "</ApplicationID>\r\n");
		if( isCTLS) {
			sb.append("        <ApplicationName>ID Tech CTLS Certification</ApplicationName>\r\n");
		} else {
			sb.append("        <ApplicationName>ID Tech Common L2</ApplicationName>\r\n");
		}
		sb.append( "        <ApplicationVersion>1.00</ApplicationVersion>\r\n");
		sb.append( "     </Application>\r\n");
		sb.append( "    <Card>\r\n");
		// createQCKB fills emvDataTrack1 when the encrypted tag FFEE13 is present. It is sent here
		// inside EncryptedTrack2Data with the KSN and format 0.
		if( data.emvDataTrack1 != null && data.emvDataTrack1.length() > 0) {
            sb.append( "        <EncryptedTrack2Data>");
            sb.append( data.emvDataTrack1);
            sb.append( "</EncryptedTrack2Data>\r\n");
            sb.append( "        <CardDataKeySerialNumber>");
            sb.append( data.emvDataKSN);
            sb.append( "</CardDataKeySerialNumber>\r\n");
            sb.append( "        <EncryptedFormat>0</EncryptedFormat>\r\n");
        } else if( data.emvData != null && data.emvData.length() > 0) {
            sb.append( "        <EMVData>");
            sb.append( data.emvData);
            sb.append( "</EMVData>\r\n");
            sb.append( "        <EMVDataKeySerialNumber>");
            sb.append( data.emvDataKSN);
            sb.append( "</EMVDataKeySerialNumber>\r\n");
            sb.append( "        <EncryptedEMVFormat>1</EncryptedEMVFormat>\r\n");
			sb.append( "        <EncryptedEMVData>");
			sb.append( data.emvDataTrack2);
			sb.append( "</EncryptedEMVData>\r\n");
        } else if( data.cardData != null && data.cardData.length() > 0) {
			sb.append( "        <MagneprintData>");
			sb.append( data.cardData);
			sb.append( "</MagneprintData>\r\n");
			sb.append( "        <EncryptedFormat>4</EncryptedFormat>\r\n");
		}
		sb.append( "    </Card>\r\n");
		sb.append( "    <Transaction>\r\n");
		sb.append( "        <TransactionAmount>");
		sb.append( data.amount);
		sb.append( "</TransactionAmount>\r\n");
		sb.append( "        <ReferenceNumber>");
		if( data.referenceNumber == null || data.referenceNumber.length() == 0) {
			Random random = new Random();
			// Two random values from 0 to 99999998 are joined as text, so the length varies: 1234
			// and 56789012 give "123456789012".
			data.referenceNumber = String.valueOf(random.nextInt(99999999)) + String.valueOf(random.nextInt(99999999));
		}
		sb.append( data.referenceNumber);
		sb.append( "</ReferenceNumber>\r\n");
		sb.append( "        <TicketNumber>");
		if( data.ticketNumber == null || data.ticketNumber.length() == 0) {
			Random random = new Random();
			// A random value from 0 to 999998, not padded, so it can have fewer than six digits.
			data.ticketNumber = String.valueOf(random.nextInt(999999));
		}
		sb.append( data.ticketNumber);
		sb.append( "</TicketNumber>\r\n");
		sb.append( "        <MarketCode>");
		// From here on, every coded field is the enum constant's ordinal.
		sb.append( data.marketCode.ordinal());
		sb.append( "</MarketCode>\r\n");

		if( data.declinePartial) {
			sb.append( "        <PartialApprovedFlag>0</PartialApprovedFlag>\r\n");
        } else {
			sb.append( "        <PartialApprovedFlag>1</PartialApprovedFlag>\r\n");
        }

		if( data.duplicateCheck) {
			sb.append( "        <DuplicateCheckDisableFlag>1</DuplicateCheckDisableFlag>\r\n");
		}
		if( data.duplicateOverride) {
			sb.append( "        <DuplicateOverrideFlag>1</DuplicateOverrideFlag>\r\n");
		}

		sb.append( "        <PaymentType>0</PaymentType>\r\n");
		sb.append( "        <SubmissionType>0</SubmissionType>\r\n");
		sb.append( "        <NetworkTransactionID></NetworkTransactionID>\r\n");
		sb.append( "    </Transaction>\r\n");
		sb.append( "    <Terminal>\r\n");
		sb.append( "        <TerminalID>");
		if( data.terminalID == null || data.terminalID.length() == 0) {
			data.terminalID = "0001";
		}
		sb.append( data.terminalID);
		sb.append( "</TerminalID>\r\n");
		sb.append( "        <TerminalType>");
		sb.append( data.terminalType.ordinal());			
		sb.append( "</TerminalType>\r\n");
		sb.append( "        <TerminalCapabilityCode>");
		sb.append( data.terminalCapabilityCode.ordinal());
		sb.append( "</TerminalCapabilityCode>\r\n");
		sb.append( "        <TerminalEnvironmentCode>");
		// Contactless reads always send LOCAL_ATTENDED (2), whatever the data asks for.
		if( isCTLS) {
			sb.append(TERMINAL_ENVIRONMENT_CODE_TYPE.TERMINAL_ENVIRONMENT_CODE_LOCAL_ATTENDED.ordinal());
		} else {
			sb.append(data.terminalEnvironmentCode.ordinal());
		}
		sb.append( "</TerminalEnvironmentCode>\r\n");
		sb.append( "        <CardPresentCode>");
		sb.append( data.cardPresentCode.ordinal());
		sb.append( "</CardPresentCode>\r\n");
		sb.append( "        <CVVPresenceCode>0</CVVPresenceCode>\r\n");
		sb.append( "        <CardInputCode>");
		// Priority follows the card block above: track data sends 3, contactless sends 7, anything
		// else sends the stored code.
		if( data.emvDataTrack1 != null && data.emvDataTrack1.length() > 0) {
            sb.append(CARD_INPUT_CODE.CARD_INPUT_CODE_CONTACTLESS_MAGSTRIPE_READ.ordinal());
        } else if( isCTLS) {
			sb.append( CARD_INPUT_CODE.CARD_INPUT_CODE_CONTACTLESS_CHIP_READ.ordinal());
		} else {
			sb.append( data.cardInputCode.ordinal());
		}
		sb.append( "</CardInputCode>\r\n");
		sb.append( "        <CardholderPresentCode>");
		sb.append( data.cardHolderPresent.ordinal());
		sb.append( "</CardholderPresentCode>\r\n");
		sb.append( "        <MotoECICode>1</MotoECICode>\r\n");
		
		StringBuilder sb2 = new StringBuilder();
		// When the reader reports its kernel version, Common.extractVersionString's result is sent
		// with a V prefix. Otherwise the element is left empty.
		int ret = device.emv_getEMVKernelVersion(sb2);
		String kernelVer = "";
		if(ret == 0)
		{
			kernelVer = sb2.toString();
		}
		if( kernelVer == null) kernelVer = "";
		if( kernelVer.length() > 0) {
			kernelVer = "V" + Common.extractVersionString(kernelVer);
		}
		
		sb.append( "        <TerminalEMVKernelVersion>");
		sb.append( kernelVer);
		sb.append( "</TerminalEMVKernelVersion>\r\n");
		// TerminalModel and TerminalPinCapability are fixed text, whatever reader is attached.
		sb.append( "        <TerminalModel>VP3300</TerminalModel>\r\n");
		sb.append( "        <TerminalPinCapability>2</TerminalPinCapability>\r\n");
		sb.append( "    </Terminal>\r\n");
		sb.append( "    <ExtendedParameters></ExtendedParameters>\r\n");
		if( data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_SALE ||
            data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_QUICK_CHIP_FINISH ||
            data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_QUICK_CHIP_START) {
			sb.append( "</CreditCardSale>\r\n");
		} else {
			sb.append( "</CreditCardAuthorization>\r\n");
		}
    	
    	return( sb.toString());
    }
    
	/**
	 * Posts to the production host or, with isTest, the certification host, and returns the reply
	 * re-indented by PrettyXml. A failed post or an unparsable reply gives "". timeout is in
	 * milliseconds and applies separately to connecting and to reading.
	 */
	public String postToWorldPay(boolean isTest, String xmlPacket, int timeout)
	{
		String url = "https://transaction.elementexpress.com";
		if( isTest == true) {
            url = "https://certtransaction.elementexpress.com";
        }
		
		String result = postXMLData(url, xmlPacket, timeout);
		
		return PrettyXml(result);
	}
	
	/**
	 * Sends request as a UTF-8 text/xml POST and returns the raw reply body. Any exception gives
	 * "", including an HTTP error status, because getInputStream throws in that case.
	 */
	private String postXMLData(String wpurl, String request, int timeout) {
    	UMLog.i("postXMLData", "url: " + wpurl);
    	// the request carries the account credentials, so only its size is logged
    	UMLog.i("postXMLData", "request length: " + request.length());
    	 try {
             URL url = new URL(wpurl);
             HttpURLConnection connection = (HttpURLConnection) url.openConnection();
             connection.setConnectTimeout( timeout);
             connection.setReadTimeout( timeout);
             connection.setDoOutput(true);
             connection.setUseCaches(true);
             connection.setRequestMethod("POST");
             connection.setRequestProperty("Accept", "text/xml");
             connection.setRequestProperty("Content-Type", "text/xml");
             OutputStream outputStream = connection.getOutputStream();
             byte[] b = request.getBytes("UTF-8");
             outputStream.write(b);
             outputStream.flush();
             outputStream.close();

             InputStream inputStream = connection.getInputStream();
             byte[] res = new byte[2048];
             int i = 0;
             StringBuilder response = new StringBuilder();
             while ((i = inputStream.read(res)) != -1)
             {
                 // Each chunk of up to 2048 bytes is decoded on its own with the platform's
                 // default charset.
                 response.append(new String(res, 0, i));
             }
             inputStream.close();

             UMLog.i("postXMLData", "response: " + response.toString());
             return( response.toString());
         }
         catch (Exception e) {
             UMLog.i("postXMLData", "response: null");
             return("");
         }
    }

	/**
	 * Queries the license URL. Returns 1 when the reply contains RETURN_CODE_DO_SUCCESS, 0 for any
	 * other non-empty reply, and -1 for an empty URL, an empty reply or any exception.
	 * executeTransaction caches the result, so only 1 or 0 stops further queries.
	 */
	private int checkLicense(String lurl, int timeout)
	{
		int gotLicense = -1;
		if( lurl.length() <= 0) return gotLicense;

		try {
			URL url = new URL(lurl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			// Declared as a POST, but no body is written before the reply is read.
			connection.setDoOutput(true);
			connection.setUseCaches(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept", "text/xml");
			connection.setRequestProperty("Content-Type", "text/xml");

			InputStream inputStream = connection.getInputStream();
			byte[] res = new byte[2048];
			int i = 0;
			StringBuilder response = new StringBuilder();
			while ((i = inputStream.read(res)) != -1) {
				response.append(new String(res, 0, i));
			}
			inputStream.close();

			UMLog.i("checkLicense", "response: " + response.toString());
			if( response.toString().length() > 0) {
				if( response.toString().contains( "RETURN_CODE_DO_SUCCESS")) {
					gotLicense = 1;
				} else {
					gotLicense = 0;
				}
			}

			return gotLicense;
		} catch (Exception e) {
			return gotLicense;
		}
	}

    /**
     * Builds a follow-up request that refers to an earlier transaction by transactionID. The root
     * element is CreditCardAuthorizationCompletion unless the type is RETURN, either REVERSAL, or
     * VOID. It carries no card block, and null amounts are sent as 0.00. Like worldPayXML, it
     * writes generated reference and ticket numbers back into data.
     */
    public String worldPayCompletionXML( WorldPayData data)
    {
    	if( data == null) return( "");
    	
    	if( data.ticketNumber == null) data.ticketNumber = "";
    	if( data.referenceNumber == null) data.referenceNumber = "";
		if( data.cardData == null) data.cardData = "";
		if( data.emvData == null) data.emvData = "";
		if( data.terminalID == null) data.terminalID = "";
		if( data.amount == null) data.amount = "";
		if( data.accountID == null) data.accountID = "";
		if( data.accountToken == null) data.accountToken = "";
		if( data.acceptorID == null) data.acceptorID = "";
		if( data.transactionID == null) data.transactionID = "";
		if( data.originalAmount == null) data.originalAmount = "0.00";
		if( data.salesTax == null) data.salesTax = "0.00";
		if( data.tip == null) data.tip = "0.00";
		if( data.cashBack == null) data.cashBack = "0.00";

    	StringBuilder sb = new StringBuilder();

    	String transType = "CreditCardAuthorizationCompletion";
    	if(data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_RETURN) {
    		transType = "CreditCardReturn";
        }
    	if(data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_REVERSAL_PARTIAL ||
		   data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_REVERSAL_FULL) {
    		transType = "CreditCardReversal";
        }
    	if(data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_VOID) {
    		transType = "CreditCardVoid";
        }
		sb.append("<");
		sb.append(transType);
		sb.append(" xmlns=\"https://transaction.elementexpress.com\">");
		sb.append( "    <Credentials>\r\n");
		sb.append( "        <AccountID>");
		sb.append( data.accountID);
		sb.append( "</AccountID>\r\n");
		sb.append( "        <AccountToken>");
		sb.append( data.accountToken);
		sb.append( "</AccountToken>\r\n");
		sb.append( "        <AcceptorID>");
		sb.append( data.acceptorID);
		sb.append( "</AcceptorID>\r\n");
		sb.append( "    </Credentials>\r\n");
		sb.append( "    <Application>\r\n");
		sb.append( "        <ApplicationID>");
		sb.append( applicationID());
		sb.append( "</ApplicationID>\r\n");
		if( isCTLS) {
			sb.append("        <ApplicationName>ID Tech CTLS Certification</ApplicationName>\r\n");
		} else {
			sb.append("        <ApplicationName>ID Tech Common L2</ApplicationName>\r\n");
		}
		sb.append( "        <ApplicationVersion>1.00</ApplicationVersion>\r\n");
		sb.append( "    </Application>\r\n");

		sb.append( "    <Transaction>\r\n");
		// Full reversals send ReversalType 1 and partial reversals 2. Other types send no
		// ReversalType element.
		if (data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_REVERSAL_FULL) {
			sb.append("        <ReversalType>1</ReversalType>");
		}
		if (data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_REVERSAL_PARTIAL) {
			sb.append("        <ReversalType>2</ReversalType>");
		}
		sb.append( "        <TransactionID>");
		sb.append( data.transactionID);
		sb.append( "</TransactionID>\r\n");
		sb.append( "        <TransactionAmount>");
		sb.append( data.amount);
		sb.append( "</TransactionAmount>\r\n");
		sb.append( "        <OriginalAuthorizedAmount>");
		sb.append( data.originalAmount);
		sb.append( "</OriginalAuthorizedAmount>\r\n");
		sb.append( "        <SalesTaxAmount>");
		sb.append( data.salesTax);
		sb.append( "</SalesTaxAmount>\r\n");
		sb.append( "        <TipAmount>");
		sb.append( data.tip);
		sb.append( "</TipAmount>\r\n");
		sb.append( "        <CashBackAmount>");
		sb.append( data.cashBack);
		sb.append( "</CashBackAmount>\r\n");
		sb.append( "        <ReferenceNumber>");
		if( data.referenceNumber == null || data.referenceNumber.length() == 0) {
			Random random = new Random();
			data.referenceNumber = String.valueOf(random.nextInt(99999999)) + String.valueOf(random.nextInt(99999999));
		}
		sb.append( data.referenceNumber);
		sb.append( "</ReferenceNumber>\r\n");
		sb.append( "        <TicketNumber>");
		if( data.ticketNumber == null || data.ticketNumber.length() == 0) {
			Random random = new Random();
			data.ticketNumber = String.valueOf(random.nextInt(999999));
		}
		sb.append( data.ticketNumber);
		sb.append( "</TicketNumber>\r\n");
		sb.append( "        <MarketCode>");
		sb.append( data.marketCode.ordinal());
		sb.append( "</MarketCode>\r\n");
		if( data.declinePartial) {
			sb.append( "        <PartialApprovedFlag>0</PartialApprovedFlag>\n");
		} else {
			sb.append( "        <PartialApprovedFlag>1</PartialApprovedFlag>\n");
		}
		if( data.duplicateCheck) {
			sb.append( "        <DuplicateCheckDisableFlag>1</DuplicateCheckDisableFlag>\r\n");
		}
		if( data.duplicateOverride) {
			sb.append( "        <DuplicateOverrideFlag>1</DuplicateOverrideFlag>\r\n");
		}
		sb.append( "        <PaymentType>0</PaymentType>\r\n");
		sb.append( "        <SubmissionType>0</SubmissionType>\r\n");
		sb.append( "    </Transaction>\r\n");
		sb.append( "    <Terminal>\r\n");
		sb.append( "        <TerminalID>");
		if( data.terminalID == null || data.terminalID.length() == 0) {
			data.terminalID = "0001";
		}
		sb.append( data.terminalID);
		sb.append( "</TerminalID>\r\n");
		sb.append( "        <TerminalType>");
		sb.append( data.terminalType.ordinal());
		sb.append( "</TerminalType>\r\n");
		sb.append( "        <TerminalCapabilityCode>");
		sb.append( data.terminalCapabilityCode.ordinal());
		sb.append( "</TerminalCapabilityCode>\r\n");
		sb.append( "        <TerminalEnvironmentCode>");
		sb.append( data.terminalEnvironmentCode.ordinal());
		sb.append( "</TerminalEnvironmentCode>\r\n");
		sb.append( "        <CardPresentCode>");
		sb.append( data.cardPresentCode.ordinal());
		sb.append( "</CardPresentCode>\r\n");
		sb.append( "        <CVVPresenceCode>0</CVVPresenceCode>\r\n");
		sb.append( "        <CardInputCode>");
		// Uses the request's enableCTLS rather than isCTLS, since no card is read for these types.
		if( data.enableCTLS) {
			sb.append( CARD_INPUT_CODE.CARD_INPUT_CODE_CONTACTLESS_CHIP_READ.ordinal());
		} else {
			sb.append( data.cardInputCode.ordinal());
		}
		sb.append( "</CardInputCode>\r\n");
		sb.append( "        <CardholderPresentCode>");
		sb.append( data.cardHolderPresent.ordinal());
		sb.append( "</CardholderPresentCode>\r\n");
		sb.append( "        <MotoECICode>1</MotoECICode>\r\n");
		sb.append( "    </Terminal>\r\n");
		sb.append( "</");
		sb.append( transType);
		sb.append( ">\r\n");
    	
    	return( sb.toString());
    }
	
	/**
	 * Reader callback for a magnetic swipe. The request is built from the swipe's DFEE23 tag, or
	 * from the raw card data when it is longer than 20 bytes, and is then stored, returned or
	 * posted as in emvTransactionData. A swipe with neither is passed to the app's listener and
	 * ended with the reader's error text. currentData must be set.
	 */
	@Override
	public void swipeMSRData( IDTMSRData cardData) {
		// Wraps the swipe in an EMV data object so endTransaction and ReceiptCTLS find it through
		// msr_cardData.
		currentTransactionData = new IDTEMVData();
		currentTransactionData.msr_cardData = cardData;
        
		currentData.cardInputCode = CARD_INPUT_CODE.CARD_INPUT_CODE_MAGSTRIPE_READ;

		msrData = null;
		if( cardData != null && cardData.unencryptedTags != null && cardData.unencryptedTags.containsKey( "DFEE23")) {
			msrData = cardData.unencryptedTags.get("DFEE23");
		} else if( cardData != null && cardData.cardData != null && cardData.cardData.length > 20) {
			msrData = cardData.cardData;
		}
		if( msrData != null) {
			// Because msrData is non-null, createQCKB goes straight to msrToKB and queries no
			// tags.
			String transData = createQCKB( msrData, null);
			currentData.cardData = transData;
						
			String WPdata = worldPayXML( currentData);

			// _data and currentData refer to the same object passed to executeTransaction.
			if( storeXMLRecord(_data, WPdata)) {
				endTransaction("Transaction Record Stored", 0, 0, currentTransactionData);
				return;
			}

			// A quick-chip start is never posted. endTransaction keeps the data for the finish
			// call.
			if( _requestOnly == true || currentData.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_QUICK_CHIP_START) {
				endTransaction(WPdata, 0, 0, currentTransactionData);
				return;
			}
			
			String response = postToWorldPay( currentData.isTest, WPdata, 20 * 1000);
			if( returnRequest) {
				response = PrettyXml( WPdata) + "\r\n\r\n" + response;
			}

			// NEO2 readers show the result. Only the exact element text Approved counts as
			// approved.
			if( isNEO) {
				if (response.contains("<ExpressResponseMessage>Approved</ExpressResponseMessage>")) {
					device.ctls_displayOnlineAuthResult(true, null);
				} else {
					device.ctls_displayOnlineAuthResult(false, null);
				}
			}

			endTransaction(response, 0, 0, currentTransactionData);
		} else {
			if( originalCallback != null) {
				originalCallback.swipeMSRData(cardData);
			}
			endTransaction( getErrorString(cardData.result), cardData.result, 0, currentTransactionData);
		}
	}
	
	/**
	 * Forwards display requests so the app's display keeps working while this object is the
	 * listener.
	 */
	@Override
	public void lcdDisplay(int mode, String[] lines, int timeout) {
		if( originalCallback != null) {
			originalCallback.lcdDisplay(mode, lines, timeout);
		}
	}
	
	@Override
	public void lcdDisplay(int mode, String[] lines, int timeout,
			byte[] languageCode, byte messageId) {
		if( originalCallback != null) {
			originalCallback.lcdDisplay(mode, lines, timeout, languageCode, messageId);
		}
	}
	
	@Override
	public void ctlsEvent(byte event, byte scheme, byte data) {
		if( originalCallback != null) {
			originalCallback.ctlsEvent(event, scheme, data);
		}
	}

    /**
     * Runs on handler's thread after a GO_ONLINE result and asks the kernel to complete. Codes 99
     * and 61027 count as success. Success only sets goOnline, so the kernel's next
     * emvTransactionData call takes the branch that posts to the host. A failure ends the
     * transaction with the code.
     */
    private Runnable doCompletion = new Runnable() {

        @Override
        public void run() {
            int rt = device.emv_completeTransaction(true, null, null, null, null);
            if( rt == 99) {
				rt = 0;
            }
            if( rt == 61027) {
				rt = 0;
            }
            if( rt != 0) {
                endTransaction("Complete Transaction Failure", rt, 0, currentTransactionData);
            } else {
            	goOnline = true;         
            }
        }
    };
    
    /**
     * Runs on handler's thread after an AUTHENTICATE_NEXT result. Codes 99 and 61027 count as
     * success, and success does nothing more here, so the next step waits for the kernel's
     * following callback.
     */
    private Runnable doAuthentication = new Runnable() {

        @Override
        public void run() {
            int rt = device.emv_authenticateTransaction(null);
            if( rt == 99) {
				rt = 0;
            }
            if( rt == 61027) {
				rt = 0;
            }
            if( rt != 0) {
    			endTransaction("Data Authentication Failure", rt, 0, currentTransactionData);
    		}
        }
    };

    /**
     * Renames six masked tags to the ids the request carries them under, for example 57 to DFEF5D
     * and 5A to DFEF5B. The comparison ignores case, and any other tag is returned unchanged.
     */
    public String maskTagToKBTag( String tag) {
        if( tag.toUpperCase().equals("57")) {
            return( "DFEF5D");
        }
		if( tag.toUpperCase().equals("56")) {
			return( "DFEF5C");
		}
		if( tag.toUpperCase().equals("5A")) {
			return( "DFEF5B");
		}
		if( tag.toUpperCase().equals("9F6B")) {
			return( "DFEF5E");
		}
		if( tag.toUpperCase().equals("FFEE13")) {
			return( "DFEF5F");
		}
		if( tag.toUpperCase().equals("FFEE14")) {
			return( "DFEF60");
		}
        return( tag);
    }

    /**
     * Turns the current read into the card string for the request: msrToKB's output for a swipe,
     * otherwise a TLV list of fixed tags, as uppercase hex for contact reads or Base64 for
     * contactless. Values come from the kernel, the callback data, nested templates, the encrypted
     * and masked maps and, for contactless, reader configuration. Later sources overwrite earlier
     * ones except where only empty values are filled. Also sets emvDataKSN, the track fields,
     * cardData or emvData, transName and PAN. Returns null when the tag query fails.
     */
    public String createQCKB( byte[] msrData, IDTEMVData emvData)
    {
        IDT_Device.readyForCardSwipe = true;
        IDT_Device.readyForNextCommand = true;
        if( msrData != null) {
            return( msrToKB( msrData).toUpperCase());
        }

        // The order of this list is the order of the output. Contact output therefore always
        // starts with DFEE25, which ReceiptCTLS looks for in MagneprintData.
        String[] tags = {"DFEE25", "DFEE26", "DFEE12", "4F", "50", "DFEF5D", "57", "DFEF5B", "5A", "82", "84", "87", "8A",
                         "95", "9A", "9B", "9C", "5F24", "5F2A", "5F30", "5F34", "9F02", "9F03", "9F06", "9F07", "9F08",
                         "9F09", "9F11", "9F0D", "9F0E", "9F0F", "9F12", "9F1A", "9F1E", "9F21", "9F33", "9F34",
                         "9F35", "9F36", "9F37", "9F38", "9F39", "9F3C", "9F40", "9F41", "9F53",
                         "9F6E", "9F7C", "5F20", "5F28", "5F2D", "5F56", "DFEE23", "FFEE01", "9F26",
                         "9F27", "9F10", "DFEF4C", "DFEF4D", "DFEF57", "FFEE12" };

        // The contactless list leaves out DFEE25, DFEE23, FFEE01, FFEE12 and DFEF57, and adds 9F42
        // and DF8115.
        if( isCTLS) {
        	tags = new String[]{"DFEE26", "DFEE12", "4F", "50", "DFEF5D", "57", "DFEF5B", "5A", "82", "84", "87", "8A",
					"95", "9A", "9B", "9C", "5F24", "5F2A", "5F30", "5F34", "9F02", "9F06", "9F07", "9F08", "9F09",
					"9F11", "9F12", "9F1A", "9F1E", "9F0D", "9F0E", "9F0F", "9F21", "9F33",
					"9F34", "9F35", "9F36", "9F37", "9F38", "9F39",
					"9F3C", "9F40", "9F41", "9F53", "9F6E",
					"9F7C", "5F20", "5F28", "5F2D", "5F56", "9F26", "9F27", "9F10",
					"DFEF4C", "DFEF4D", "9F42", "DF8115", "9F03"};
        }

        StringBuilder sb = new StringBuilder();
        for( String str : tags) {
            sb.append( str);
        }

        Map<String, byte[]> unenc = null;
        Map<String, byte[]> mask = null;
        Map<String, byte[]> enc = null;
        Map<String, byte[]> firstAC = null;
        if( firstACData != null && firstACData.unencryptedTags != null) {
            firstAC = firstACData.unencryptedTags;
        }
        
        // Contactless reads use the callback's own maps without a kernel query, so the merges
        // below write into emvData's maps.
        if( emvData != null && isCTLS) {
            unenc = emvData.unencryptedTags;
            mask = emvData.maskedTags;
            enc = emvData.encryptedTags;
        }  else {
            // All listed tag ids are concatenated into one hex string and requested in a single
            // call.
            byte[] btags = Common.getByteArray( sb.toString());

            Map<String, Map<String, byte[]>> retrievedTags = new HashMap<String, Map<String, byte[]>>();

            int rt = device.emv_retrieveTransactionResult(btags, retrievedTags);

            if( rt != 0 || retrievedTags == null) {
                return(null);
            }

            unenc = retrievedTags.get("tags");
            mask = retrievedTags.get("masked");
            enc = retrievedTags.get("encrypted");

            // fill in tags that came back empty from the data passed in
            if( emvData != null)
            {
                Map<String, byte[]> passedUnenc = null;
                Map<String, byte[]> passedMask = null;
                Map<String, byte[]> passedEnc = null;

                passedUnenc = emvData.unencryptedTags;
                passedMask = emvData.maskedTags;
                passedEnc = emvData.encryptedTags;
                if(passedUnenc != null && passedUnenc.size() > 0)
                {
                    Set set = passedUnenc.entrySet();
                    Iterator i = set.iterator();
                    while(i.hasNext())
                    {
                        Map.Entry me = (Map.Entry)i.next();
                        // Only keys the kernel returned with an empty value are filled. Keys it
                        // did not return are not added.
                        if(unenc.containsKey(me.getKey()))
                        {
                            if(unenc.get(me.getKey()).length == 0)
                            {
                                unenc.remove(me.getKey());
                                unenc.put((String)me.getKey(), (byte[])me.getValue());
                            }
                        }
                    }
                }
                if(passedMask != null && passedMask.size() > 0)
                {
                    Set set = passedMask.entrySet();
                    Iterator i = set.iterator();
                    while(i.hasNext())
                    {
                        Map.Entry me = (Map.Entry)i.next();
                        if(mask.containsKey(me.getKey()))
                        {
                            if(mask.get(me.getKey()).length == 0)
                            {
                                mask.remove(me.getKey());
                                mask.put((String)me.getKey(), (byte[])me.getValue());
                            }
                        }
                    }
                }
                if(passedEnc != null && passedEnc.size() > 0)
                {
                    Set set = passedEnc.entrySet();
                    Iterator i = set.iterator();
                    while(i.hasNext())
                    {
                        Map.Entry me = (Map.Entry)i.next();
                        if(enc.containsKey(me.getKey()))
                        {
                            if(enc.get(me.getKey()).length == 0)
                            {
                                enc.remove(me.getKey());
                                enc.put((String)me.getKey(), (byte[])me.getValue());
                            }
                        }
                    }
                }
            }
        }
        if( unenc == null) return( null);

        // Contents of the FF8106 and FF8105 templates overwrite same-named top-level tags.
        if( unenc.containsKey( "FF8106")) {
            byte[] val = unenc.get( "FF8106");
            Map<String, Map<String, byte[]>> newDict = Common.processTLV(val);
            if( newDict.containsKey("tags")) {
                Map<String, byte[]> unenc2 = newDict.get("tags");
                Set set = unenc2.entrySet();
                Iterator i = set.iterator();
                while(i.hasNext()){
                    Map.Entry me = (Map.Entry)i.next();
                    if(unenc.containsKey( me.getKey())) {
                        unenc.remove( me.getKey());
                    }
                    unenc.put( (String)me.getKey(), (byte[])me.getValue());
                }
            }
        }
        if( unenc.containsKey( "FF8105")) {
            byte[] val = unenc.get( "FF8105");
            Map<String, Map<String, byte[]>> newDict = Common.processTLV(val);
            if( newDict.containsKey("tags")) {
				Map<String, byte[]> unenc2 = newDict.get("tags");
                Set set = unenc2.entrySet();
                Iterator i = set.iterator();
                while(i.hasNext()){
                    Map.Entry me = (Map.Entry)i.next();
                    if(unenc.containsKey( me.getKey())) {
                        unenc.remove( me.getKey());
                    }
                    unenc.put( (String)me.getKey(), (byte[])me.getValue());
                }
            }
            // For contactless, the template's encrypted values and its masked values (under their
            // renamed ids) also go into the main map.
            if( isCTLS) {
                if( newDict.containsKey("encrypted")) {
                    Map<String, byte[]> unenc2 = newDict.get("encrypted");
                    Set set = unenc2.entrySet();
                    Iterator i = set.iterator();
                    while(i.hasNext()){
                        Map.Entry me = (Map.Entry)i.next();
                        if(unenc.containsKey( me.getKey())) {
                            unenc.remove( me.getKey());
                        }
                        unenc.put( (String)me.getKey(), (byte[])me.getValue());
                    }
                }
                if( newDict.containsKey("masked")) {
                    Map<String, byte[]> unenc2 = newDict.get("masked");
                    Set set = unenc2.entrySet();
                    Iterator j = set.iterator();
                    while(j.hasNext()) {
                        Map.Entry mentry = (Map.Entry) j.next();

                        String key = (String) mentry.getKey();
                        byte[] value = (byte[]) mentry.getValue();
                        String theKey = maskTagToKBTag( key);

                        if( unenc.containsKey( theKey)) {
                            unenc.remove( theKey);
                        }
                        unenc.put( theKey, value);
                    }
                }
            }
            // The top-level masked and encrypted maps are replaced by the template's. Either may
            // be null here, and the steps that use them below then skip.
            mask = newDict.get( "masked");
            enc = newDict.get( "encrypted");
        }

		// add the AID configuration, its configuration group and the terminal data
		if( isCTLS) {
            ResDataStruct ctlsResData = new ResDataStruct();
			int returnCode = 0;
			// The AID comes from 84, else 4F. Its configuration names a one-byte group, under FFE4
			// or DFEE2D, whose tags are added next.
			if( unenc.containsKey( "84") || unenc.containsKey( "4F")) {
				byte[] tlvData = null;
				if( unenc.containsKey( "84")) {
					tlvData = unenc.get("84");
				} else {
					tlvData = unenc.get("4F");
				}
				if( tlvData != null && tlvData.length > 0) {
					String aid = Common.getHexStringFromBytes( tlvData);

					returnCode = device.ctls_retrieveApplicationData( aid, ctlsResData);
					if( ctlsResData != null) {
						tlvData = ctlsResData.resData;
					} else {
						tlvData = null;
					}
					if( tlvData != null && tlvData.length > 0) {
						Map<String, byte[]> aidDict = Common.processTLVUnencrypted(tlvData);
						if( aidDict != null && aidDict.size() > 0) {
							byte[] group = null;
							if( aidDict.containsKey("FFE4")) {
								group = aidDict.get("FFE4");
							} else if( aidDict.containsKey("DFEE2D")) {
								group = aidDict.get("DFEE2D");
							}
							if( group != null && group.length == 1) {
								returnCode = device.ctls_getConfigurationGroup( group[0], ctlsResData);
								if( ctlsResData != null) {
									tlvData = ctlsResData.resData;
								}
								if( tlvData != null && tlvData.length > 0) {
									aidDict = Common.processTLVUnencrypted(tlvData);
									if( aidDict != null && aidDict.size() > 0) {
										Set set = aidDict.entrySet();
										Iterator i = set.iterator();
										while(i.hasNext()){
											Map.Entry me = (Map.Entry)i.next();
											// Configuration values only fill tags that are missing
											// or empty; values read from the card are kept.
											if(unenc.containsKey( me.getKey())) {
											    if( unenc.get(me.getKey()).length == 0) {
                                                    unenc.remove(me.getKey());
                                                    unenc.put((String) me.getKey(), (byte[]) me.getValue());
                                                }
                                            } else {
												unenc.put( (String)me.getKey(), (byte[])me.getValue());
                                            }
										}
									}
								}
							}
						}
					}
				}
			}

			// Terminal data is merged under the same rule: it fills missing or empty tags only.
			returnCode = device.ctls_retrieveTerminalData( ctlsResData);
			if( ctlsResData != null && ctlsResData.resData != null && ctlsResData.resData.length > 0) {
				Map<String, byte[]> tlvData = Common.processTLVUnencrypted( ctlsResData.resData);
				if( tlvData != null && tlvData.size() > 0) {
					Set set = tlvData.entrySet();
					Iterator i = set.iterator();
					while(i.hasNext()){
						Map.Entry me = (Map.Entry)i.next();

						if( unenc.containsKey( me.getKey())) {
							if( unenc.get(me.getKey()).length == 0) {
								unenc.remove(me.getKey());
								unenc.put((String) me.getKey(), (byte[]) me.getValue());
							}
						} else {
							unenc.put( (String)me.getKey(), (byte[])me.getValue());
						}
					}
				}
			}
        }

	    if( unenc.containsKey( "DFEE23")) {
			byte[] val = unenc.get( "DFEE23");
			// DFEE23 framed by 0x02 and 0x03 and longer than 10 bytes is swipe data. The request
			// then carries msrToKB's output instead of a TLV list, and nothing below runs.
			if( val != null && val.length > 10 && val[0] == 2 && val[val.length - 1] == 3) {
				return( msrToKB( val));
			}
		}
		if( enc != null && enc.size() > 0 ) {
			Set set = enc.entrySet();
			Iterator i = set.iterator();
			while(i.hasNext()){
				Map.Entry mentry = (Map.Entry)i.next();

				String key = (String) mentry.getKey();
				byte[] value = (byte[]) mentry.getValue();
				// With encrypted FFEE13 present, DFEF4D goes into emvDataTrack1, which worldPayXML
				// then sends in preference to emvData.
				if( key.equals("FFEE13")) {
					if( unenc.containsKey("DFEF4D")) {
						currentData.emvDataTrack1 = Common.getHexStringFromBytes(unenc.get("DFEF4D"));
					}
				}
				// Encrypted values replace clear ones under the same tag id.
				if( unenc.containsKey( key)) {
					unenc.remove( key);
				}
				unenc.put( key, value);
			}
		}
		if( mask != null && mask.size() > 0 ) {
            Set set = mask.entrySet();
            Iterator j = set.iterator();
            while(j.hasNext()) {
                Map.Entry mentry = (Map.Entry) j.next();

                String key = (String) mentry.getKey();
                byte[] value = (byte[]) mentry.getValue();
                String theKey = maskTagToKBTag( key);

                // Masked values are stored under their renamed ids, replacing any earlier value
                // there.
                if( unenc.containsKey( theKey)) {
                    unenc.remove( theKey);
                }
                unenc.put( theKey, value);
            }
        }

        StringBuilder finalTags = new StringBuilder();

		// For contactless, every key is collected here. Listed tags are removed in the loop below,
		// and what remains is appended after it.
		ArrayList<String> originalTags = new ArrayList<String>();
		if( isCTLS) {
			Set set = unenc.entrySet();
			Iterator i = set.iterator();
			while(i.hasNext()){
				Map.Entry me = (Map.Entry)i.next();
				originalTags.add((String)me.getKey());
			}
		}

        for( String str : tags) {
			if( originalTags.contains( str)) {
				originalTags.remove( str);
			}

			String val = "";
            if( unenc.containsKey( str)) {
                val = Common.getHexStringFromBytes( unenc.get( str));
            }
            // Empty DFEE25 and DFEE26 are sent with fixed default TLVs instead of zero length.
            if( val.length() == 0 && str.toUpperCase().equals("DFEE25")) {
                finalTags.append("DFEE25020203");
            } else if( val.length() == 0 && str.toUpperCase().equals("DFEE26")) {
                finalTags.append("DFEE26022000");
            } else {
                // The KSN is taken from DFEE12, else from FFEE12, and stored in lowercase.
                if( val.length() > 0 && str.toUpperCase().equals("DFEE12")) {
                    currentData.emvDataKSN = val.toLowerCase();
                } else if( val.length() == 0 && str.toUpperCase().equals("DFEE12")) {
                    if( unenc.containsKey("FFEE12")) {
                        val = Common.getHexStringFromBytes(unenc.get("FFEE12"));
                    }
                    currentData.emvDataKSN = val.toLowerCase();
                } else if( val.length() > 0 && str.equals("9F10") && firstAC != null && firstAC.containsKey("9F10")) {   	// issuer application data
                    val = Common.getHexStringFromBytes( firstAC.get("9F10"));
                } else if( val.length() > 0 && str.equals("9F26") && firstAC != null && firstAC.containsKey("9F26")) {   	// cryptogram
                    val = Common.getHexStringFromBytes( firstAC.get("9F26"));
                } else if( val.length() == 0 && str.equals("57")) {
                    byte[] dfef4c = null;
                    if( unenc.containsKey( "DFEF4C")) {
                        dfef4c = unenc.get("DFEF4C");
                    }
                    if( dfef4c != null && dfef4c.length > 1) {
                        int track1Len = dfef4c[0];
                        int track2Len = dfef4c[1];
                        int offset1 = (8 - (track1Len % 8));
                        if( offset1 == 8) offset1 = 0;
                        int offset2 = (8 - (track2Len % 8));
                        if( offset2 == 8) offset2 = 0;
                        track1Len += offset1;
                        track2Len += offset2;

                        byte[] theData = null;
                        if( unenc.containsKey( "DFEF4D")) {
                            theData = unenc.get("DFEF4D");
                        }
                        if( theData != null && theData.length >= track1Len + track2Len) {
                            byte[] t2Data = new byte[track2Len];
                            System.arraycopy(theData, track1Len, t2Data, 0, track2Len);
                            val = Common.getHexStringFromBytes(t2Data);
                            if( currentData.emvDataTrack2 == null || currentData.emvDataTrack2.length() == 0) {
                                currentData.emvDataTrack2 = val.toLowerCase();
                            }
                        }
                    }
                } else if( transName.length() == 0 && val.length() > 0 && (str.equals("5F20") || str.equals("50"))) {
                    transName = Common.getAsciiFromByte( Common.getBytesFromHexString( val));
                } else if( PAN.length() == 0 && val.length() > 0 && str.equals( "DFEF5B")) {
                    PAN = val;
                } else if( PAN.length() == 0 && val.length() > 0 && str.equals( "DFEF5D")) {
                    int idx = val.indexOf('D');
                    PAN = val.substring( 0, idx);
                }

                // Empty DFEF57 is filled with the reader's firmware version string, encoded as
                // hex.
                if( val.length() == 0 && str.toUpperCase().equals("DFEF57")) {
                    StringBuilder sb2 = new StringBuilder();
                    int ret = device.device_getFirmwareVersion(sb2);
                    if (ret == 0) {
                        byte[] fwBytes = sb2.toString().getBytes();
                        val = Common.getHexStringFromBytes( fwBytes);
                    }
                }

                // BER-style length: under 128 is one byte, under 256 is 81 plus one byte,
                // otherwise 82 plus two bytes. For example, 5 gives 05, 200 gives 81C8 and 300
                // gives 82012C.
                int dataLen = 0;
                byte[] valLen = {0};
                if( val.length() > 0) {
                    dataLen = val.length() / 2;
                }
                if( dataLen < 128) {
                    valLen[0] = (byte)(dataLen & 0xFF);
                } else if( dataLen < 256) {
                    valLen = new byte[2];
                    valLen[0] = (byte)0x81;         // one byte length value
                    valLen[1] = (byte)(dataLen & 0xFF);
                } else {
                    valLen = new byte[3];
                    valLen[0] = (byte)0x82;         // two byte length value
                    valLen[1] = (byte)((dataLen >> 8) & 0xFF);
                    valLen[2] = (byte)(dataLen & 0xFF);
                }

                // FFEE12 is never emitted. Contactless tag 57 is kept in emvDataTrack2 instead of
                // the list.
                if( str.equals("FFEE12") == false) {
                    if( str.equals( "57") && isCTLS) {
                        if( currentData != null && val != null && val.length() > 0) {
                            currentData.emvDataTrack2 = val.toLowerCase();
                        }
                    } else if( isCTLS) {
                        // Contactless output skips tags whose one-byte length is zero. Contact
                        // output keeps them, for example 9F0300.
                        if( valLen.length > 0 && valLen[ 0] != 0)
                            finalTags.append( str + Common.getHexStringFromBytes(valLen) + val);
                    } else {
                        finalTags.append( str + Common.getHexStringFromBytes(valLen) + val);
                    }
                }
            }
        }

        // Extra contactless tags are appended in map order, except ids starting with FF or DF.
        if( isCTLS) {
            if( originalTags.size() > 0) {
                for( String entry : originalTags) {
                    if( unenc.containsKey( entry)) {
                    	if( entry.toUpperCase().startsWith( "FF") == true) continue;
                    	if( entry.toUpperCase().startsWith( "DF") == true) continue;
                        byte[] val = unenc.get(entry);
                        int dataLen = 0;
                        byte[] valLen = {0};
                        if( val.length > 0) {
                            dataLen = val.length;
                        }
						if( dataLen < 128) {
							valLen[0] = (byte)(dataLen & 0xFF);
						} else if( dataLen < 256) {
							valLen = new byte[2];
							valLen[0] = (byte)0x81;         // one byte length value
							valLen[1] = (byte)(dataLen & 0xFF);
						} else {
							valLen = new byte[3];
							valLen[0] = (byte)0x82;         // two byte length value
							valLen[1] = (byte)((dataLen >> 8) & 0xFF);
							valLen[2] = (byte)(dataLen & 0xFF);
						}
                        finalTags.append( entry + Common.getHexStringFromBytes(valLen) + Common.getHexStringFromBytes(val));
                    }
                }
            }

            // The whole list is turned into bytes and then Base64 with line breaks removed. It is
            // both stored in emvData and returned, and the caller also puts it in cardData.
            String f = finalTags.toString().toUpperCase();
            byte[] tlvData = Common.getByteArray(f);
			String res = Base64.encodeToString(tlvData, Base64.DEFAULT);
			res = res.replace( "\r", "");
			res = res.replace( "\n", "");
			currentData.emvData = res;
            return( res);
        } else {
            // Contact output stays as uppercase hex text.
            currentData.cardData = finalTags.toString().toUpperCase();
            return( finalTags.toString().toUpperCase());
        }
    }

    /**
     * Adds all bytes of the hex string modulo 256 and returns two hex digits: 01 02 03 gives 06.
     * At least one byte is required.
     */
    public String getSUM( String strData) {
        byte[] bytes = Common.getByteArray(strData);
        byte[] sum = new byte[1];       // sum
        sum[0] = bytes[0];
        for (int i = 1; i < bytes.length; i++) {
            sum[0] += bytes[i];
        }
        return Common.getHexStringFromBytes(sum);
    }

    /**
     * XORs all bytes of the hex string: 01 02 03 gives 00. At least one byte is required.
     */
    public String getLRC( String strData) {
        byte[] bytes = Common.getByteArray( strData);
        byte[] lrc = new byte[1];
        lrc[0] = bytes[0];
        for (int i = 1; i < bytes.length; i++) {
            lrc[0] ^= bytes[i];
        }

        return Common.getHexStringFromBytes(lrc);
    }

    /**
     * Frames a hex body as 02, a two-byte little-endian byte count, the body, LRC, SUM and 03.
     * Body 0102 becomes 0202000102030303.
     */
    public byte[] makeCommand( String commandBodyData) {

        String sum = getSUM( commandBodyData);
        String lrc = getLRC( commandBodyData);
        short length = (short) (commandBodyData.length() / 2);
        byte[] lowHigh = new byte[2];
        lowHigh[0] = (byte) (length & 0xFF);
        lowHigh[1] = (byte) ((length >> 8) & 0xFF);
        String commandLength = Common.getHexStringFromBytes(lowHigh);
        String commandData = "";

		// A body starting with 5669564f is returned unchanged, without framing.
		if( commandBodyData.startsWith("5669564f") == false) {
			commandData += "02";
			commandData += commandLength;
			commandData += commandBodyData;
			commandData += lrc;
			commandData += sum;
			commandData += "03";
		} else {
			commandData = commandBodyData;
		}

        return Common.getByteArray(commandData);
    }

	/**
	 * Turns framed swipe bytes into the swipe card string. The header before the track data and
	 * the trailer after it are written as uppercase hex, and the track bytes themselves as raw
	 * characters. Input shorter than 20 bytes after framing is returned as plain hex.
	 */
	public String msrToKB( byte[] data) {
		if( data == null || data.length == 0) return( "");

		// Unframed data is framed first with makeCommand, so the offsets below always count from
		// the leading 0x02.
		if( data[0] != 0x2) {
			data = makeCommand( Common.getHexStringFromBytes(data));
		}
		if( data.length < 20) {
			return( Common.getHexStringFromBytes(data));
		}
		int len = 0;
		if( data[3] == (byte)0xC0) {					// NEO 1 reader response
			len = data[6] + data[7];
		} else {
			// Bits 0x01, 0x02 and 0x04 of byte 8 select which of the lengths in bytes 5, 6 and 7
			// are counted. Tracks 1 and 2 with 30 and 20 bytes give 50.
			if( (data[8] & 0x01) == 0x01) {				// track 1
				len += data[5];
			}
			if(  (data[8] & 0x02) == 0x02) {			// track 2
				len += data[6];
			}
			if( (data[8] & 0x04) == 0x04) {				// track 3
				len += data[7];
			}
		}

		int offset = 10;
		// Bit 0x40 of byte 4 adds an optional block whose length is in byte 10, so the tracks
		// start 1 plus that length further on.
		boolean hasOptional = ((data[4] & 0x40) == 0x40);
		if( hasOptional) {
			offset = offset + 1 + data[10];
		}

		byte[] part1 = new byte[offset];
		byte[] part2 = new byte[len];
		byte[] part3 = new byte[data.length - len - offset];

		System.arraycopy(data, 0, part1, 0, offset);

		System.arraycopy(data, offset, part2, 0, len);

		System.arraycopy(data, offset + len, part3, 0, part3.length);

		// With a 10-byte header and 50 track bytes, bytes 0 to 9 become hex, bytes 10 to 59
		// characters, and the rest hex.
		String total = Common.getHexStringFromBytes(part1) + new String(part2) + Common.getHexStringFromBytes(part3);
		return( total.toUpperCase());
	}

    /**
     * Saved at the GO_ONLINE callback. createQCKB takes 9F10 and 9F26 from it.
     */
    IDTEMVData firstACData = null;
    /**
     * The card data of the running read, passed to endTransaction on timeouts and failures.
     */
    IDTEMVData currentTransactionData = null;

    /**
     * Reader callback for chip and contactless results, which can arrive more than once per
     * transaction. GO_ONLINE posts doCompletion; AUTHENTICATE_NEXT posts doAuthentication. A later
     * call with goOnline set, on a NEO2 reader, for a fallback swipe, or for contactless with
     * encrypted tags builds and sends the request. Any other result goes to the app's listener and
     * ends with getErrorString text. currentData must be set.
     */
    @Override
    public void emvTransactionData(IDTEMVData emvData) {
		if( emvData == null) return;

		currentTransactionData = emvData;
        if( emvData.cardType == 1) {
            isCTLS = true;
        }
        sendMessage("CARD READ OK");

        boolean isError = false;
        String transReason = "";
        if( emvData.unencryptedTags != null && emvData.unencryptedTags.size() > 0) {
            byte[] e1 = null;
            if( emvData.unencryptedTags.containsKey("FFEE1F")) {
                e1 = emvData.unencryptedTags.get("FFEE1F");
            }
            byte[] e2 = null;
            if( emvData.unencryptedTags.containsKey("DFEE02")) {
                e2 = emvData.unencryptedTags.get("DFEE02");
            }
            byte[] iad = null;
            if( emvData.unencryptedTags.containsKey("9F10")) {
                iad = emvData.unencryptedTags.get("9F10");
            }

            // More than three bytes are required because byte 3 is tested below. A failure ends
            // the transaction here with code 10 and EMV code 0xFFFF.
            if( e1 != null && e1.length > 3) {
                isError = false;
                transReason = "";
                if( e1[ 0] == 0x20) {       // card not supported
                    transReason = "CARD NOT SUPPORTED";
                    isError = true;
                }
                if( e1[ 0] == 0x00 && e1[ 3] == 0x04) {       // not supported
                    transReason = "CARD NOT SUPPORTED";
                    isError = true;
                }
                if( e1[ 0] == 0x42) {       // offline decline
                    transReason = "DECLINE OFFLINE";
                    isError = true;
                }
                if( e1[ 0] == 0x27) {       // not supported
                    transReason = "NOT SUPPORTED";
                    isError = true;
                }
                if( isError) {
                    endTransaction( transReason, 10, 0xFFFF, emvData);
                    return;
                }
            }
        }

	    if( isCTLS == true && emvData.encryptedTags != null && emvData.encryptedTags.size() > 0) {
			// Contactless results with encrypted tags are set to 9, which the sending branch below
			// accepts.
			emvData.result = 9;
		}

        if( emvData.result == EMV_RESULT_CODE_Types.EMV_RESULT_CODE_GO_ONLINE.val) {
            // The data is saved before completion, so its 9F10 and 9F26 can be sent later.
            firstACData = emvData;
            handler.post(doCompletion);
        } else if( emvData.result == EMV_RESULT_CODE_Types.EMV_RESULT_CODE_AUTHENTICATE_NEXT.val) {
            handler.post(doAuthentication);
        } else if( (goOnline || isNEO) && emvData != null && emvData.unencryptedTags != null ||
				   emvData.result == EMV_RESULT_CODE_Types.EMV_RESULT_CODE_FALLBACK_SWIPE.val || emvData.result == 9) {				// fallback to MSR or contactless

            currentData.cardInputCode = CARD_INPUT_CODE.CARD_INPUT_CODE_CHIP_READ;
            
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
        	}

            if( emvData.result == EMV_RESULT_CODE_Types.EMV_RESULT_CODE_FALLBACK_SWIPE.val) {
                currentData.cardInputCode = CARD_INPUT_CODE.CARD_INPUT_CODE_MAGSTRIPE_READ_CHIP_READ_FAILURE;
				// Fallback swipes longer than 20 bytes keep their raw tracks without the first 4
				// bytes. A DFEE23 tag below replaces them when present.
				if( emvData.msr_cardData != null && emvData.msr_cardData.rawTrackData != null && emvData.msr_cardData.rawTrackData.length > 20) {
					msrData = new byte[emvData.msr_cardData.rawTrackData.length - 4];
					System.arraycopy(emvData.msr_cardData.rawTrackData, 4, msrData, 0, msrData.length);
				}
			}

            if( emvData != null && emvData.unencryptedTags != null && emvData.unencryptedTags.containsKey("DFEE23")) {
                msrData = emvData.unencryptedTags.get("DFEE23");
            }

            IDTEMVData ctlsTags = null;

			if( emvData.result == 9) {
				ctlsTags = emvData;			// for encrypted tags on contactless
			}
				
			// With msrData set, createQCKB returns msrToKB's output; otherwise it builds the tag
			// list from emvData.
			String transData = createQCKB( msrData, emvData);
			currentData.cardData = transData;
						
			String WPdata = worldPayXML( currentData);
			if( storeXMLRecord( _data, WPdata)) {
				endTransaction("Transaction Record Stored", 0, 0, emvData);
				return;
			}

			// requestOnly and quick-chip start end with the request text instead of posting it.
			if( _requestOnly == true || currentData.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_QUICK_CHIP_START) {
				endTransaction(WPdata, 0, 0, emvData);
				return;
			}

			
			String response = postToWorldPay( currentData.isTest, WPdata, 20 * 1000);
			if( returnRequest) {
				response = PrettyXml( WPdata) + "\r\n\r\n" + response;
			}

            if( isNEO) {
                if (response.contains("<ExpressResponseMessage>Approved</ExpressResponseMessage>")) {
                    device.ctls_displayOnlineAuthResult(true, null);
                } else {
                    device.ctls_displayOnlineAuthResult(false, null);
                }
            }

			endTransaction(response, 0, 0, emvData);
		} else {
            // Results that match no branch are shown to the app's listener before this object ends
            // the transaction.
            if( originalCallback != null) {
                originalCallback.emvTransactionData(emvData);
            }
            endTransaction( getErrorString(emvData.result), emvData.result, 0, emvData);
        }        
    }

	/**
	 * Connection changes are passed on so the app sees them while this object is the listener.
	 */
	@Override
	public void deviceConnected() {
		if( originalCallback != null) {
			originalCallback.deviceConnected();
		}

	}

	@Override
	public void deviceDisconnected() {
		if( originalCallback != null) {
			originalCallback.deviceDisconnected();
		}

	}

	/**
	 * This event and the ones below are not forwarded, so the app does not receive them while this
	 * object is the listener.
	 */
	@Override
	public void timeout(int errorCode) {

	}

	@Override
	public void autoConfigCompleted(StructConfigParameters profile) {

	}

	@Override
	public void autoConfigProgress(int progressValue) {

	}

	@Override
	public void msgRKICompleted(String MACResult) {

	}

	@Override
	public void ICCNotifyInfo(byte[] dataNotify, String strMessage) {

	}

	@Override
	public void msgBatteryLow() {

	}

	@Override
	public void LoadXMLConfigFailureInfo(int index, String strMessage) {

	}

	@Override
	public void msgToConnectDevice() {

	}

	@Override
	public void msgAudioVolumeAjustFailed() {

	}

	@Override
	public void dataInOutMonitor(byte[] data, boolean isIncoming) {

	}
	
	/**
	 * Maps an SDK, reader or kernel return code to text. Unlisted codes, such as the 61082 that
	 * executeTransaction returns, give an empty string. endTransaction uses this text as the
	 * reason for failed reads.
	 */
	public static String getErrorString(int errorCode) {
		String errorString = "";
		switch(errorCode) {
		case 0: errorString = "no error, beginning task"; break;
		case 1: errorString = "no response from reader"; break;
		case 2: errorString = "invalid response data"; break;
		case 3: errorString = "time out for task or CMD"; break;
		// executeTransaction returns 4 for missing arguments, a missing quick-chip capture or a
		// null device.
		case 4: errorString = "wrong parameter"; break;
		case 5: errorString = "SDK is doing MSR or ICC task"; break;
		case 6: errorString = "SDK is doing PINPad task"; break;
		case 7: errorString = "SDK is doing CTLS task"; break;
		case 8: errorString = "Firmware return timeout value"; break;
		case 9: errorString = "SDK is doing Other task"; break;
		// forwardTransaction returns 10, and emvTransactionData ends with it for an FFEE1F
		// failure.
		case 10: errorString = "err response or data"; break;
		case 11: errorString = "no reader attached"; break;
		case 12: errorString = "mono audio is enabled"; break;
		case 13: errorString = "did connection"; break;
		case 14: errorString = "audio volume is too low"; break;
		case 15: errorString = "task or CMD be canceled"; break;
		case 16: errorString = "UF wrong string format"; break;
		case 17: errorString = "UF file not found"; break;
		case 18: errorString = "UF wrong file format"; break;
		case 19: errorString = "Attempt to contact online host failed"; break;
		case 20: errorString = "Attempt to perform RKI failed"; break;
		case 21: errorString = "Missing DLL.  Cannot access device."; break;
		case 22: errorString = "Firmware Block Transfer Successful"; break;
		case 23: errorString = "SDK is doing Firmware Update task"; break;
		case 24: errorString = "Applying the firmware update downloaded to memory"; break;
		case 25: errorString = "No Data Available"; break;
		case 26: errorString = "SDK Busy doing file transfer task"; break;
		case 27: errorString = "Applying the file transfer"; break;
		case 28: errorString = "File Transfer Successful"; break;
		case 29: errorString = "Not enough space available on drive"; break;
		case 30: errorString = "Entering Bootload Mode"; break;
		case 31: errorString = "Starting Firmware Update"; break;
		case 32: errorString = "PCI File Mismatch"; break;
		case 33: errorString = "Incorrect FW File Block Size"; break;
		case 34: errorString = "Device is busy finalizing transaction."; break;
		case 35: errorString = "The SDK Busy doing RKI update"; break;
		case 36: errorString = "Bad MSR Swipe"; break;
		case 37: errorString = "Financial card not allowed"; break;
		case 38: errorString = "SDK Busy waiting for input event"; break;
		case 39: errorString = "Unsupported Command"; break;
		case 40: errorString = "Erasing SPI VP8800"; break;
		case 41: errorString = "SDK is doing EMV task"; break;
		case 42: errorString = "SDK is doing Camera task"; break;
		case 43: errorString = "SDK is doing ViVO Config task"; break;
		case 44: errorString = "SDK is starting VIVO Config task"; break;
		case 45: errorString = "SDK is finishing ViVO Config task"; break;
		case 46: errorString = "ViVO Config task failed"; break;
		case 47: errorString = "ViVO Config Message"; break;
		case 48: errorString = "Failed to change ViVO Config mode"; break;
		case 49: errorString = "VivoConfig updated was cancelled"; break;
		case 50: errorString = "ViVO Config Verify Success"; break;
		case 51: errorString = "ViVO Vonfig Verify failure"; break;
		case 52: errorString = "Command is invalid when accessing a device in remote mode"; break;
		case 53: errorString = "Remote command execution class not found"; break;
		case 54: errorString = "Remote command execution method not found"; break;
		case 55: errorString = "Remote command execution failed"; break;
		case 56: errorString = "SDK is finishing writing ViVO Config task with warning"; break;
		case 57: errorString = "ViVO Config Verify Success with warning"; break;
		case 58: errorString = "ViVOconfig Started, Hash value correct"; break;
		case 59: errorString = "ViVOconfig Started, Hash value incorrect"; break;
		case 60: errorString = "ViVOconfig failed, Hash value incorrect"; break;
		case 61: errorString = "ViVOconfig started, Hash value incorrect but was repaired"; break;
		case 62: errorString = "ViVOconfig failed, file version not compatible with this SDK. Use newer SDK"; break;
		case 63: errorString = "ViVOconfig failed, error reading or parsing .json format"; break;
		case 64: errorString = "ViVOconfig failed, firmware version does not match"; break;
		case 65: errorString = "Failed downloading FW Bootloader A"; break;
		case 66: errorString = "Failed downloading FW Bootloader B"; break;
		case 67: errorString = "Failed downloading FW K81"; break;
		case 68: errorString = "Failed downloading FW 1050"; break;
		case 69: errorString = "Failed downloading FW Contact Kernel"; break;
		case 70: errorString = "Failed downloading FW Contactless Kernel AMEX"; break;
		case 71: errorString = "Failed downloading FW Contactless Kernel Apple Pay VAS"; break;
		case 72: errorString = "Failed downloading FW Contactless Kernel CUP"; break;
		case 73: errorString = "Failed downloading FW Contactless Kernel DPASS"; break;
		case 74: errorString = "Failed downloading FW Contactless Kernel INTERAC"; break;
		case 75: errorString = "Failed downloading FW Contactless Kernel JCB"; break;
		case 76: errorString = "Failed downloading FW Contactless Kernel MCHIP"; break;
		case 77: errorString = "Failed downloading FW Contactless Kernel PPSE"; break;
		case 78: errorString = "Failed downloading FW Contactless Kernel SmartTap"; break;
		case 79: errorString = "Failed downloading FW Contactless Kernel VCPS"; break;
		case 80: errorString = "Multiple FW Update Sequence Complete"; break;
		case 81: errorString = "Multiple FW Update Sequence Starting Next Update"; break;
		case 82: errorString = "Unable to compelte multi-fw update"; break;
		case 83: errorString = "VC File Verify Hash Failure"; break;
		case 84: errorString = "VC File Verify Hash Repaired"; break;
		case 85: errorString = "VC File Verify Firmware Mismatch"; break;
		case 86: errorString = "VC File Verify File Version Incorrect"; break;
		case 87: errorString = "VC File Verify File Format Error"; break;
		case 88: errorString = "SDK is finishing ViVO Config Reading Task"; break;
		case 89: errorString = "ViVO Config read config task failed"; break;
		case 90: errorString = "Success, but wait for device to reboot"; break;
		case 91: errorString = "Bootloader A must be loaded before Bootloader B can be installed"; break;
		case 92: errorString = "Bootloader B must be loaded before other updates can be installed"; break;
		case 256: errorString = "Log is full"; break;

		case 768: errorString = "Key Type(TDES) of Session Key is not same as the related Master Key."; break;
		case 1024: errorString = "Related Key was not loaded."; break;

		case 1040: errorString = "Non-SRED Device need Load Manufacture Key and Firmware Key."; break;
		case 1280: errorString = "Key Same."; break;
		case 1281: errorString = "Key is all zero"; break;
		case 1282: errorString = "TR-31 format error"; break;

		case 1792: errorString = "No BDK of Pairing MSR Key."; break;
		case 1793: errorString = "Have BDK of Pairing MSR Key, Not Pairing with MSR (No PAN Encryption Key)"; break;
		case 1794: errorString = "PAN is Error Key."; break;
		case 1795: errorString = "Pairing Failed"; break;
		case 1796: errorString = "MSR Pairing Key Other Error"; break;
		case 1797: errorString = "No Internal MSR PAN (or Internal MSR PAN is erased timeout)"; break;

		case 2048: errorString = "Invalid Pinpad Data Received"; break;
		case 2049: errorString = "Key Pad Cancel"; break;
		case 2050: errorString = "External Command Cancel"; break;
		case 2051: errorString = "Invalid Input Parameters"; break;
		case 2052: errorString = "PAN Error"; break;
		case 2053: errorString = "PIN DUKPT Key is absent"; break;
		case 2054: errorString = "PIN DUKPT Key is exhausted"; break;
		case 2055: errorString = "Display Error Message"; break;
		case 2060: errorString = "Not Allowed"; break;

		case 3073: errorString = "Incorrect Frame Tag"; break;
		case 3074: errorString = "Incorrect Frame Type"; break;
		case 3075: errorString = "Unknown Frame Type"; break;
		case 3076: errorString = "Unknown Command"; break;
		case 3077: errorString = "Unknown Sub-Command"; break;
		case 3078: errorString = "CRC Error"; break;
		case 3079: errorString = "Failed"; break;
		case 3080: errorString = "Timeout"; break;
		case 3082: errorString = "Incorrect Parameter"; break;
		case 3083: errorString = "Command Not Supported"; break;
		case 3084: errorString = "Sub-Command Not Supported"; break;
		case 3085: errorString = "Parameter Not Supported / Status Abort Command"; break;
		case 3087: errorString = "Sub-Command Not Allowed"; break;
		case 3159: errorString = "No Payment Occurred (VAS transaction)"; break;

		case 3328: errorString = "This Key had been loaded."; break;
		case 3329: errorString = "Incorrect Header Tag"; break;
		case 3330: errorString = "Unknown Command"; break;
		case 3331: errorString = "Unknown Sub-Command"; break;
		case 3332: errorString = "CRC Error in Frame"; break;
		case 3333: errorString = "Incorrect Parameter"; break;
		case 3334: errorString = "Parameter Not Supported"; break;
		case 3335: errorString = "Mal-formatted Data"; break;
		case 3336: errorString = "Timeout"; break;
		case 3338: errorString = "Failed / NACK"; break;
		case 3339: errorString = "Command not Allowed (Passthough Mode May Be On)"; break;
		case 3340: errorString = "Sub-Command not Allowed"; break;
		case 3341: errorString = "Buffer Overflow (Data Length too large for reader buffer)"; break;
		case 3342: errorString = "User Interface Event"; break;
		case 3343: errorString = "Decryption Error"; break;
		case 3345: errorString = "Communication type not supported, VT-1, burst, etc."; break;
		case 3346: errorString = "Secure interface is not functional or is in an intermediate state."; break;
		case 3347: errorString = "Data field is not mod 8"; break;
		case 3348: errorString = "Pad 0x80 not found where expected"; break;
		case 3349: errorString = "Specified key type is invalid"; break;
		case 3350: errorString = "Busy - device, resource or system is busy"; break;
		case 3351: errorString = "Hash code problem"; break;
		case 3352: errorString = "Could not store the key into the SAM(InstallKey)"; break;
		case 3353: errorString = "Frame is too large"; break;
		case 3354: errorString = "Unit powered up in authentication state but POS must resend the InitSecureComm command"; break;
		case 3355: errorString = "The EEPROM may not be initialized because SecCommInterface does not make sense"; break;
		case 3356: errorString = "Problem encoding APDU"; break;
		case 3360: errorString = "Unsupported Index(ILM) SAM Transceiver error \u2013 problem communicating with the SAM(Key Mgr)"; break;
		case 3361: errorString = "Unexpected Sequence Counter in multiple frames for single bitmap(ILM) Length error in data returned from the SAM(Key Mgr)"; break;
		case 3362: errorString = "Improper bit map(ILM)"; break;
		case 3363: errorString = "Request Online Authorization (Contactless Only)"; break;
		case 3364: errorString = "ViVOCard3 raw data read successful"; break;
		case 3365: errorString = "Message index not available(ILM) ViVOcomm activate transaction card type(ViVOcomm)"; break;
		case 3366: errorString = "Version Information Mismatch(ILM)"; break;
		case 3367: errorString = "Not sending commands in correct index message index(ILM)"; break;
		case 3368: errorString = "Time out or next expected message not received(ILM)"; break;
		case 3369: errorString = "ILM languages not available for viewing(ILM)"; break;
		case 3370: errorString = "Other language not supported(ILM)"; break;
		case 3371: errorString = "Device Not Ready"; break;
		case 3372: errorString = "The 8341 operation was exited by the Cancel Transaction command"; break;
		case 3373: errorString = "The 8341 operation was exited by the user pressing the cancel key"; break;
		case 3376: errorString = "Request Online Authorization (Contact Only)"; break;
		case 3377: errorString = "Request Online PIN (for Cardholder Verification Method -CVM)"; break;
		case 3378: errorString = "Request Signature (for Cardholder Verification Method - CVM)"; break;
		case 3379: errorString = "Advice Required"; break;
		case 3380: errorString = "Reversal Required"; break;
		case 3381: errorString = "Advice and Reversal Required"; break;
		case 3382: errorString = "No Advice or Reversal Required (Declined)"; break;
		case 3385: errorString = "Reserved"; break;
		case 3386: errorString = "Fallback from Contact (ICC) to Magstripe"; break;
		case 3387: errorString = "Fallback from Contactless to Contact"; break;
		case 3388: errorString = "Fallback from Contactless to Magstripe"; break;
		case 3389: errorString = "Fallback from Contactless to Other Interface"; break;

		case 3393: errorString = "Unknown Error from SAM"; break;
		case 3394: errorString = "Invalid data detected by SAM"; break;
		case 3395: errorString = "Incomplete data detected by SAM"; break;
		case 3396: errorString = "Reserved"; break;
		case 3397: errorString = "Invalid key hash algorithm"; break;
		case 3398: errorString = "Invalid key encryption algorithm"; break;
		case 3399: errorString = "Invalid modulus length"; break;
		case 3400: errorString = "Invalid exponent"; break;
		case 3401: errorString = "Key already exists"; break;
		case 3402: errorString = "No space for new RID"; break;
		case 3403: errorString = "Key not found"; break;
		case 3404: errorString = "Crypto not responding"; break;
		case 3405: errorString = "Crypto communication error"; break;
		case 3406: errorString = "Module-specific error for Key Manager"; break;
		case 3407: errorString = "All key slots are full (maximum number of keys has been installed)"; break;
		case 3408: errorString = "Key data is bad or corrupt"; break;
		case 3409: errorString = "Keys out of sync between contactless and contact interfaces (use this command on one interface at a time)"; break;
		case 3413: errorString = "Illegal duplicate data set"; break;
		case 3414: errorString = "Indication to fail the transaction to Pass Through Mode"; break;
		case 3415: errorString = "No payment transaction occurred. The response is loyalty only."; break;
		case 3417: errorString = "Start Transaction successful. Perform Authentication.."; break;

		case 3424: errorString = "Data does not exist"; break;
		case 3425: errorString = "Data Full"; break;
		case 3426: errorString = "Write Flash Error"; break;
		case 3427: errorString = "OK and Have Next Command"; break;
		case 3428: errorString = "One Kernel was or some Kernels were disabled for absent or self-test error"; break;

		case 3440: errorString = "Antenna Error"; break;

		case 3456: errorString = "Use another card"; break;
		case 3457: errorString = "Insert or swipe card"; break;

		case 3472: errorString = "Data encryption Key does not exist"; break;
		case 3473: errorString = "Account DUKPT Key KSN exausted"; break;

		case 3474: errorString = "MAC DUKPT Key does not exist (if enable MAC verification)"; break;
		case 3475: errorString = "MAC DUKPT Key KSN exhausted (if enable MAC verification)"; break;

		case 3476: errorString = "No DEK / Desjardins Data Key / TransArmor RSA Cert"; break;
		case 3477: errorString = "Encryption Switch is Off"; break;

		case 3488: errorString = "The screen or object already exists"; break;
		case 3489: errorString = "The SD card does NOT exist"; break;
		case 3490: errorString = "Error decoding QR code"; break;
		case 3491: errorString = "Error code for card insertion"; break;
		case 3492: errorString = "Error code for card insertion before sending a transaction command (for products with motors)"; break;
		case 3493: errorString = "LCD control is rejected, due to LCD is not in working state"; break;

		case 3584: errorString = "Base Time was loaded."; break;
		case 3585: errorString = "Unable to go online"; break;
		case 3586: errorString = "Technical Issue"; break;
		case 3587: errorString = "Declined"; break;
		case 3588: errorString = "Issuer Referral transaction"; break;

		case 3840: errorString = "Encryption Or Decryption Failed."; break;

		case 3841: errorString = "Decline the online transaction"; break;
		case 3842: errorString = "Request to go online"; break;
		case 3843: errorString = "Transaction is terminated"; break;
		case 3845: errorString = "Application was not selected by kernel or ICC format error or ICC missing data error"; break;
		case 3847: errorString = "ICC didn't accept transaction"; break;
		case 3850: errorString = "Application may fallback to magstripe technology"; break;
		case 3852: errorString = "Transaction was cancelled"; break;
		case 3853: errorString = "Timeout"; break;
		case 3855: errorString = "Other EMV Error"; break;
		case 3856: errorString = "Accept the offline transaction"; break;
		case 3857: errorString = "Decline the offline transaction"; break;
		case 3873: errorString = "ICC detected tah the conditions of use are not satisfied"; break;
		case 3874: errorString = "No app were found on card matching terminal configuration"; break;
		case 3875: errorString = "Terminal file does not exist"; break;
		case 3876: errorString = "CAPK file does not exist"; break;
		case 3877: errorString = "CRL Entry does not exist"; break;

		case 4094: errorString = "Return code when blocking is disabled"; break;
		case 4095: errorString = "Return code when command is not applicable on the selected device"; break;
		case 4096: errorString = "Battery Low Warning (It is High Priority Response while Battery is Low.)"; break;
		case 4097: errorString = "INVALID ARG"; break;
		case 4098: errorString = "FILE_OPEN_FAILED"; break;
		case 4099: errorString = "FILE OPERATION_FAILED"; break;

		case 6144: errorString = "Send \u201cCancel Command\u201d after send \u201cGet Encrypted PIN\u201d &\u201dGet Numeric \u201c& \u201cGet Amount\u201d"; break;
		case 6400: errorString = "Press \u201cCancel\u201d key after send \u201cGet Encrypted PIN\u201d &\u201dGet Numeric \u201c& \u201cGet Amount\u201d"; break;

		case 7169: errorString = "RKI could not retrieve device serial number"; break;
		case 7170: errorString = "RKI could not retrieve device firmware version"; break;
		case 7171: errorString = "RKI failed on Step 1: Authenticate a RKI with Server"; break;
		case 7172: errorString = "RKI failed on Step 2: Initiate  RKI with Server"; break;
		case 7173: errorString = "RKI failed on Step 3: Request Key Pair"; break;
		case 8193: errorString = "MEMORY_NOT_ENOUGH"; break;

		case 8448: errorString = "Remote Server Unknown Error"; break;
		case 8449: errorString = "Remote Server Success"; break;
		case 8450: errorString = "Remote Server Busy With Command"; break;
		case 8451: errorString = "Remote Server Busy With Workflow"; break;
		case 8452: errorString = "Remote Server Busy With FW Update"; break;
		case 8453: errorString = "Remote Server Busy With RKI"; break;
		case 8454: errorString = " Remote Server Busy With Transaction"; break;
		case 8455: errorString = "Remote Server No Response"; break;
		case 8456: errorString = "Remote Server Device Not Specified"; break;
		case 8457: errorString = "Remote Server Device Not Available"; break;
		case 8458: errorString = "Remote Server Incorrect Parameters"; break;
		case 8459: errorString = "Remote Server App Not Found"; break;
		case 8460: errorString = "Remote Server App Already Exists"; break;
		case 8461: errorString = "Remote Server App Not Subscribed"; break;
		case 8462: errorString = "Remote Server App Not Client"; break;
		case 8463: errorString = "Remote Server No Host."; break;
		case 8464: errorString = "Remote Server Setting App State to Existing App State."; break;
		case 8465: errorString = "Remote Server Changing App State While Exclusive Lock ON. Must set state APP_STATE_EXCLUSIVE_LOCK_OFF."; break;
		case 8466: errorString = "Remote Server Busy With  Configuration."; break;
		case 8467: errorString = "Remote Server awaiting more data"; break;
		case 8468: errorString = "Partial data packet send without valid data"; break;
		case 8469: errorString = "Partial data packet must be either type String or Byte[]"; break;
		case 8470: errorString = "Partial data packet send with wrong start position"; break;
		case 8471: errorString = "Partial data packet send with wrong total size"; break;

		case 9216: errorString = "Cannot retrieve device serial number in RKI update"; break;
		case 9217: errorString = "Cannot retrieve device certificates in RKI update"; break;
		case 9218: errorString = "Starting RKI Update Process"; break;
		case 9219: errorString = "Cannot retrieve key device group in RKI update"; break;
		case 9220: errorString = "PEDI Command failed in RKI Update"; break;
		case 9221: errorString = "Invalid RSA Signature in RKI Update"; break;
		case 9222: errorString = "PEDK Command failed in RKI Update"; break;
		case 9223: errorString = "PEDK Command failed setting keys in RKI Update"; break;
		case 9224: errorString = "PEDV Command failed in RKI Update"; break;
		case 9225: errorString = "PEDV Command failed verifying keys in RKI Update"; break;
		case 9226: errorString = "Completed RKI Update Process"; break;
		case 9227: errorString = "Completed RKI Update Process. More keys available."; break;
		case 9228: errorString = "Error ending secure task."; break;
		case 9229: errorString = "Unknown Failure."; break;
		case 9230: errorString = "Failed on device key request, symmetric RKI."; break;
		case 9231: errorString = "Failed to get keys from the server, symmetric RKI."; break;
		case 9232: errorString = "Failed on device to set key, symmetric RKI."; break;
		case 9233: errorString = "Failed to validate key with server, symmetric RKI."; break;
		case 9234: errorString = "Error starting secure task."; break;

		case 11266: errorString = "No Microprocessor ICC seated"; break;
		case 11270: errorString = "no card seated to request ATR"; break;
		case 11521: errorString = "Card Not Supported,"; break;
		case 11523: errorString = "Card Not Supported, wants CRC"; break;

		case 12288: errorString = "Security Chip is deactivation & Device is In Removal Legally State."; break;
		case 12290: errorString = "SMARTCARD_FAIL"; break;
		case 12291: errorString = "SMARTCARD_INIT_FAILED"; break;
		case 12292: errorString = "FALLBACK_SITUATION"; break;
		case 12293: errorString = "SMARTCARD_ABSENT"; break;
		case 12294: errorString = "SMARTCARD_TIMEOUT"; break;
		case 12304: errorString = "Master Chip was Activated."; break;
		case 12543: errorString = "Security Chip is not connect"; break;
		case 12545: errorString = "Security Chip is activation &  Device is In Removal Legally State."; break;

		case 20481: errorString = "EMV_PARSING_TAGS_FAILED"; break;
		case 20482: errorString = "EMV_DUPLICATE_CARD_DATA_ELEMENT"; break;
		case 20483: errorString = "EMV_DATA_FORMAT_INCORRECT"; break;
		case 20484: errorString = "EMV_NO_TERM_APP"; break;
		case 20485: errorString = "EMV_NO_MATCHING_APP"; break;
		case 20486: errorString = "EMV_MISSING_MANDATORY_OBJECT"; break;
		case 20487: errorString = "EMV_APP_SELECTION_RETRY"; break;
		case 20488: errorString = "EMV_GET_AMOUNT_ERROR"; break;
		case 20489: errorString = "EMV_CARD_REJECTED"; break;
		case 20496: errorString = "EMV_AIP_NOT_RECEIVED"; break;
		case 20497: errorString = "EMV_AFL_NOT_RECEIVED"; break;
		case 20498: errorString = "EMV_AFL_LEN_OUT_OF_RANGE"; break;
		case 20499: errorString = "EMV_SFI_OUT_OF_RANGE"; break;
		case 20500: errorString = "EMV_AFL_INCORRECT"; break;
		case 20501: errorString = "EMV_EXP_DATE_INCORRECT"; break;
		case 20502: errorString = "EMV_EFF_DATE_INCORRECT"; break;
		case 20503: errorString = "EMV_ISS_COD_TBL_OUT_OF_RANGE"; break;
		case 20504: errorString = "EMV_CRYPTOGRAM_TYPE_INCORRECT"; break;
		case 20505: errorString = "EMV_PSE_NOT_SUPPORTED_BY_CARD"; break;
		case 20512: errorString = "EMV_USER_SELECTED_LANGUAGE"; break;
		case 20513: errorString = "EMV_SERVICE_NOT_ALLOWED"; break;
		case 20514: errorString = "EMV_NO_TAG_FOUND"; break;
		case 20515: errorString = "EMV_CARD_BLOCKED"; break;
		case 20516: errorString = "EMV_LEN_INCORRECT"; break;
		case 20517: errorString = "CARD_COM_ERROR"; break;
		case 20518: errorString = "EMV_TSC_NOT_INCREASED"; break;
		case 20519: errorString = "EMV_HASH_INCORRECT"; break;
		case 20520: errorString = "EMV_NO_ARC"; break;
		case 20521: errorString = "EMV_INVALID_ARC"; break;
		case 20528: errorString = "If EMV transaction, terminated because no online comm. Otherwise Firmware error Timeout Workstate 1"; break;
		case 20529: errorString = "If EMV transaction, terminated because trans type incorrect. Otherwise Firmware error Timeout Workstate 2"; break;
		case 20530: errorString = "If EMV transaction, terminated because no app support. Otherwise Firmware Data Error"; break;
		case 20532: errorString = "If EMV transaction, terminated because Language not selected. Otherwise Firmware error Application Version Error"; break;
		case 20533: errorString = "If EMV transaction, terminated because Terminal Data Missing. Otherwise Firmware Flash Error"; break;
		case 20534: errorString = "IF EMV transaction, terminated because Blocked AID encountered. Otherwise Firmware Check value error"; break;
		case 20535: errorString = "RETURN_CODE_FW_DEVICE_NAME_ERROR"; break;
		case 20536: errorString = "RETURN_CODE_FW_ENCRYPTION_MODE_ERROR"; break;
		case 20537: errorString = "RETURN_CODE_FW_FIRMWARE_ADDRESS_ERROR"; break;

		case 21760: errorString = "No Admin DUKPT Key."; break;
		case 21761: errorString = "Admin  DUKPT Key STOP."; break;
		case 21762: errorString = "Admin DUKPT Key KSN is Error."; break;
		case 21763: errorString = "Get Authentication Code1 Failed."; break;
		case 21764: errorString = "Validate Authentication Code Error."; break;
		case 21765: errorString = "Encrypt or Decrypt data failed."; break;
		case 21766: errorString = "Not Support the New Key Type."; break;
		case 21767: errorString = "New Key Index is Error."; break;
		case 21768: errorString = "Step Error."; break;
		case 21769: errorString = "KSN Error"; break;
		case 21770: errorString = "MAC Error."; break;
		case 21771: errorString = "Key Usage Error."; break;
		case 21772: errorString = "Mode Of Use Error."; break;
		case 21775: errorString = "Other Error."; break;

		case 21808: errorString = "Key Number Error"; break;
		case 21809: errorString = "Key Block length error"; break;
		case 21810: errorString = "Key Length Error"; break;
		case 21811: errorString = "HMAC checking error"; break;

		case 24576: errorString = "Save or Config Failed / Or Read Config Error."; break;
		case 24577: errorString = "CVM_TYPE_UNKNOWN"; break;
		case 24578: errorString = "CVM_AIP_NOT_SUPPORTED"; break;
		case 24579: errorString = "CVM_TAG_8E_MISSING"; break;
		case 24580: errorString = "CVM_TAG_8E_FORMAT_ERROR"; break;
		case 24581: errorString = "CVM_CODE_IS_NOT_SUPPORTED"; break;
		case 24582: errorString = "CVM_COND_CODE_IS_NOT_SUPPORTED"; break;
		case 24583: errorString = "NO_MORE_CVM"; break;
		case 24584: errorString = "PIN_BYPASSED_BEFORE"; break;

		case 25088: errorString = "No Serial Number."; break;

		case 26880: errorString = "Invalid Command - Protocol is right, but task ID is invalid."; break;
		case 26893: errorString = "Command not supported on reader without ICC support"; break;
		// cancelTransaction returns 27136 when no transaction is active.
		case 27136: errorString = "Unsupported Command - Protocol and task ID are right, but command is invalid."; break;
		case 27137: errorString = "Unsupported Command \u2013 Protocol and task ID are right, but command is invalid \u2013 In this State"; break;
		case 27138: errorString = "Unsupported Command - Protocol and task ID are right, but command is invalid - for disable"; break;
		// executeTransaction returns 27392 when the amount cannot be parsed.
		case 27392: errorString = "Unknown parameter in command - Protocol task ID and command are right, but parameter is invalid."; break;
		case 27648: errorString = "Unknown parameter in command \u2013 Protocol task ID and command are right, but length is out of the requirement."; break;

		case 27904: errorString = "Beeper Control Error."; break;
		case 27905: errorString = "LED Control Error."; break;
		case 27920: errorString = "ICC Reading Function Disabled (Do Not Support ICC related reading characteristics commands)."; break;
		case 27921: errorString = "MSR Reading Function Disabled (Do Not Support MSR related reading characteristics commands)"; break;

		case 28673: errorString = "PK_BUFFER_SIZE_TOO_BIG"; break;
		case 28674: errorString = "PK_FILE_WRITE_ERROR"; break;
		case 28675: errorString = "PK_HASH_ERROR"; break;

		case 29184: errorString = "Device is suspend (MKSK suspend or press password suspend)."; break;
		case 29440: errorString = "PIN DUKPT is STOP (21 bit 1)."; break;
		case 29696: errorString = "Device is Busy."; break;

		case 29952: errorString = "FW Self-Test Failed(De - active Device)"; break;
		case 29953: errorString = "TTK Self -Test \u2013 No MTK Key or No Key"; break;
		case 29954: errorString = "TTK Self -Test \u2013 MTK Key Stop or Key Stop"; break;
		case 29955: errorString = "TTK Self -Test \u2013 No EMV L2 Configuration Data"; break;
		case 29956: errorString = "TTK Self -Test \u2013 EMV L2 Configuration Check Value Failed (De - active Device)"; break;
		case 29957: errorString = "TTK Self -Test \u2013 Future Key Check Value Failed(De - active Device)"; break;
		case 29958: errorString = "TTK Self -Test \u2013 MTK Key Update Error"; break;
		case 29968: errorString = "TTK Self-Test \u2013 MTK Key manage error"; break;
		case 29969: errorString = "TTK Self-Test \u2013 No EMV L2 Configuration Data \u2013 Terminal Data"; break;
		case 29970: errorString = "TTK Self-Test \u2013 No EMV L2 Configuration Data \u2013 Application Data"; break;
		case 29971: errorString = "TTK Self-Test \u2013 No EMV L2 Configuration Data \u2013 CA Public Key"; break;
		case 29972: errorString = "TTK Self-Test \u2013 No EMV L2 Configuration Data \u2013 CRL"; break;
		case 29973: errorString = "TTK Self-Test \u2013 Error EMV L2 Configuration Data"; break;
		case 29974: errorString = "TTK Self-Test \u2013 Future Key Check Value Failed(De - active Device)"; break;

		case 30208: errorString = "Device is in Transparent Transmission mode"; break;

		case 32752: errorString = "Server returned a HTTP error condition on Authorize"; break;
		case 32753: errorString = "Server returned a HTTP error condition on Step 1"; break;
		case 32754: errorString = "Server returned a HTTP error condition on Step 2"; break;
		case 32755: errorString = "Server returned a HTTP error condition on Step 3"; break;

		case 32769: errorString = "Authorization: Cannot initialize RKI; no customer/ key information found"; break;
		case 32770: errorString = "GET_ONLINE_PIN"; break;

		case 33024: errorString = "Timeout"; break;
		case 33025: errorString = "Step 1: No key injection established"; break;
		case 33026: errorString = "Step 1: Failed to encrypt challenge"; break;
		case 33027: errorString = "Step 1: challenge length is incorrect"; break;
		case 33028: errorString = "Step 1: Incorrect challenge data"; break;
		case 33029: errorString = "Step 1: Response length incorrect"; break;
		case 33030: errorString = "Step 1: Firmware responded NAK for Step 1"; break;
		case 33031: errorString = "Step 1: Admin key not found fdor Step 1"; break;

		case 33280: errorString = "invalid TS character received - Wrong operation step"; break;
		case 33281: errorString = "Step 2: Customer key id could not be found in the DB"; break;
		case 33282: errorString = "Step 2: Key Slot does not exist"; break;
		case 33283: errorString = "Step 2: Could not get the future KSI from the server"; break;
		case 33284: errorString = "Step 2: Could not get TR31 data block"; break;
		case 33285: errorString = "Step 2: TR31 block length is incorrect"; break;
		case 33286: errorString = "Step 2: Incorrect challenge data"; break;
		case 33287: errorString = "Step 2: Firmware responded NAK for Step 2"; break;

		case 33536: errorString = "Decode MSR Error"; break;

		case 33537: errorString = "Step 3: No key injection record found"; break;
		case 33538: errorString = "Step 3: Remote Key Injection failed(NAK)"; break;
		case 33539: errorString = "Step 3: Incorrect response form"; break;
		case 33540: errorString = "Step 3: Firmware responded NAK for Step 3"; break;

		case 33792: errorString = "TriMagII no Response"; break;

		case 34048: errorString = "No Swipe MSR Card"; break;
		case 34064: errorString = "No Financial Card"; break;

		case 34304: errorString = "Unsupported F, D, or combination of F and D"; break;
		case 34560: errorString = "protocol not supported EMV TD1 out of range"; break;
		case 34816: errorString = "power not at proper level"; break;
		case 35072: errorString = "ATR length too long"; break;
		case 35585: errorString = "EMV invalid TA1 byte value"; break;
		case 35586: errorString = "EMV TB1 required"; break;
		case 35587: errorString = "EMV Unsupported TB1 only 00 allowed"; break;
		case 35588: errorString = "EMV Card Error, invalid BWI or CWI"; break;
		case 35590: errorString = "EMV TB2 not allowed in ATR"; break;
		case 35591: errorString = "EMV TC2 out of range"; break;
		case 35592: errorString = "EMV TC2 out of range"; break;
		case 35593: errorString = "per EMV96 TA3 must be > 0xF"; break;
		case 35600: errorString = "ICC error on power-up"; break;
		case 35601: errorString = "EMV T=1 then TB3 required"; break;
		case 35602: errorString = "Card Error, invalid BWI or CWI"; break;
		case 35603: errorString = "Card Error, invalid BWI or CWI"; break;
		case 35607: errorString = "EMV TC1/TB3 conflict*"; break;
		case 35616: errorString = "EMV TD2 out of range must be T=1"; break;
		case 35840: errorString = "TCK error"; break;

		case 36913: errorString = "Unknown command"; break;
		case 36914: errorString = "Wrong parameter (such as the length of the command is incorrect)"; break;
		case 36920: errorString = "Wait (the command couldn\u2019t be finished in BWT)"; break;
		case 36921: errorString = "Busy (a previously command has not been finished)"; break;
		case 36922: errorString = "Number of retries over limit"; break;
		case 36928: errorString = "Invalid Manufacturing system data"; break;
		case 36929: errorString = "Not authenticated"; break;
		case 36930: errorString = "Invalid Master DUKPT Key"; break;
		case 36931: errorString = "Invalid MAC Key"; break;
		case 36932: errorString = "Reserved for future use"; break;
		case 36933: errorString = "Reserved for future use"; break;
		case 36934: errorString = "Invalid DATA DUKPT Key"; break;
		case 36935: errorString = "Invalid PIN Pairing DUKPT Key"; break;
		case 36936: errorString = "Invalid DATA Pairing DUKPT Key"; break;
		case 36937: errorString = "No nonce generated"; break;
		case 36938: errorString = "Not ready"; break;
		case 36939: errorString = "not MAC Data"; break;
		case 36944: errorString = "Invalid Certificate"; break;
		case 36945: errorString = "Duplicate key detected"; break;
		case 36946: errorString = "AT checks failed"; break;
		case 36947: errorString = "TR34 checks failed"; break;
		case 36948: errorString = "TR31 checks failed"; break;
		case 36949: errorString = "MAC checks failed"; break;
		case 36950: errorString = "Firmware download failed"; break;
		case 36951: errorString = "LCL - KEK exists"; break;
		case 36960: errorString = "Log is full"; break;
		case 36961: errorString = "Removal sensor unengaged"; break;
		case 36962: errorString = "Any hardware problems"; break;
		case 36976: errorString = "ICC communication timeout"; break;
		case 36977: errorString = "ICC data error (such check sum error)"; break;
		case 36978: errorString = "Smart Card not powered up"; break;

		case 39241: errorString = "No GUID available.  Perform getVersion first."; break;
		case 39248: errorString = "MAC Calculation unsuccessful. Check BDK value."; break;
		case 41732: errorString = "connector has no voltage setting"; break;
		case 41733: errorString = "ICC error on power-up invalid (SBLK(IFSD) exchange"; break;

		case 48096: errorString = "CM100 Success"; break;
		case 48097: errorString = "CM100 Parameter Error"; break;
		case 48098: errorString = "CM100 Low Output Buffer"; break;
		case 48099: errorString = "CM100 Card Not Found"; break;
		case 48100: errorString = "CM100 Collision Card Exists"; break;
		case 48101: errorString = "CM100 Too Many Cards Exist"; break;
		case 48102: errorString = "CM100 Saved Data Does Not Exist"; break;
		case 48104: errorString = "CM100 No Data Available"; break;
		case 48105: errorString = "CM100 Invalid CID Returned"; break;
		case 48106: errorString = "CM100 Invalid Card Exists"; break;
		case 48108: errorString = "CM100 Command Unsupported"; break;
		case 48109: errorString = "CM100 Error In Command Process"; break;
		case 48110: errorString = "CM100 Invalid Command"; break;

		case 53248: errorString = "Data not exist"; break;
		case 53249: errorString = "Data access error"; break;
		case 53504: errorString = "RID not exist"; break;
		case 53505: errorString = "RID existed"; break;
		case 53506: errorString = "Index not exist"; break;
		case 53760: errorString = "Maximum exceeded"; break;
		case 53761: errorString = "Hash error"; break;
		case 53765: errorString = "System Busy"; break;
		case 57600: errorString = "Can not enter sleep mode"; break;
		case 57856: errorString = "File has existed"; break;
		case 58112: errorString = "File has not existed"; break;
		case 58113: errorString = "ICC error after session start"; break;
		case 58131: errorString = "IO line low -- Card error after session start"; break;
		case 58368: errorString = "Open File Error"; break;
		case 58624: errorString = "SmartCard Error"; break;
		case 58880: errorString = "Get MSR Card data is error"; break;
		case 59136: errorString = "Command time out"; break;
		case 59392: errorString = "File read or write is error"; break;
		case 59648: errorString = "Active 1850 error!"; break;
		case 59904: errorString = "Load bootloader error"; break;
		case 60160: errorString = "Picture is not exist"; break;
		case 61184: errorString = "Protocol Error- STX or ETX or check error."; break;
		case 61442: errorString = "ICC communication timeout"; break;
		case 61443: errorString = "ICC communication Error"; break;
		case 61445: errorString = "ICC Encrypted C - APDU Data Structure Length Error Or Format Error."; break;
		case 61455: errorString = "ICC Card Seated and Highest Priority, disable MSR work request"; break;
		case 61952: errorString = "No AID or No Application Data"; break;
		case 61953: errorString = "No Terminal Data"; break;
		case 61954: errorString = "Wrong TLV format"; break;
		case 61955: errorString = "AID list is full, maxim is 16"; break;
		case 61956: errorString = "No any CA Key"; break;
		case 61957: errorString = "No CA Key  RID"; break;
		case 61958: errorString = "No CA Key  Index"; break;
		case 61959: errorString = "CA Key  list is full, maxim is 96"; break;
		case 61960: errorString = "Wrong CA Key hash"; break;
		case 61961: errorString = "Wrong Transaction Command Format"; break;
		case 61962: errorString = "Unexpected Command"; break;
		case 61963: errorString = "No CRL"; break;
		case 61964: errorString = "CRL list is full, maxim is 30"; break;
		case 61965: errorString = "No amount, other amount and transaction type in Transaction Command"; break;
		case 61966: errorString = "Wrong CA Hash and Encryption algorithm"; break;
		case 61967: errorString = "No Financial Card"; break;
		case 61968: errorString = "In Encrypt Result state, TLV total Length is greater than Max Length"; break;
		case 61969: errorString = "ICC L2 is not in idle state."; break;
		case 61970: errorString = "Transaction Type Error."; break;
		case 61971: errorString = "Major Config Error for Set Terminal Data."; break;

		case 65280: errorString = "Request to go online"; break;
		case 65281: errorString = "EMV: Accept the offline transaction"; break;
		case 65282: errorString = "EMV: Decline the offline transaction"; break;
		case 65283: errorString = "EMV: Accept the online transaction"; break;
		case 65284: errorString = "EMV: Decline the online transaction"; break;
		case 65285: errorString = "EMV: Application may fallback to magstripe technology"; break;
		case 65286: errorString = "EMV: ICC detected tah the conditions of use are not satisfied"; break;
		case 65287: errorString = "EMV: ICC didn't accept transaction"; break;
		case 65288: errorString = "EMV: Transaction was cancelled"; break;
		case 65289: errorString = "EMV: Application was not selected by kernel or ICC format error or ICC missing data error"; break;
		case 65290: errorString = "EMV: Transaction is terminated"; break;
		case 65291: errorString = "EMV: Other EMV Error"; break;
		case 65535: errorString = "NO RESPONSE"; break;

		// Any code not listed gives an empty string, never null.
		default: errorString = ""; break;
		}
		
		return errorString;
	}
}
