package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import com.zallatia.device.Common;
import com.zallatia.device.IDTEMVData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.WorldPay;
import com.zallatia.device.WorldPay.ReceiptData;
import com.zallatia.device.WorldPay.TRANSACTION_TYPE;
import com.zallatia.device.WorldPay.WorldPayData;
import com.zallatia.device.WorldpayListener;
import java.io.File;
import java.nio.file.Files;
import standin.StandInHosts;
import standin.StandInReader;
import standin.StandInTransactions;

/**
 * The example's WorldPay part (-Dworldpay=sale|auth|void|return|reversal|quickchip|store|forward|
 * cancel|errors): runs one WorldPay job against the stand-in reader and the stand-in transaction
 * host and licence server on this machine, and prints both callbacks and the receipt's fields.
 * -Dsale=amount and -Dcard=contact|tap|swipe choose the sale; -DrequestOnly=true only builds the
 * request; -Dpassword= encrypts a stored record; -DbypassProcessing=true removes it unsent;
 * -DisTest=false leaves test mode, so the licence server is asked (and refuses).
 */
final class WorldPayExample implements WorldpayListener {
	static final StandInTransactions.Card CARD =
			new StandInTransactions.Card("4761739001010010", "2512", "CARDHOLDER/VISA", "A0000000031010");
	private final IDT_Device device;
	private final StandInReader reader;
	private final WorldPay wp = new WorldPay();
	private volatile boolean done;
	private volatile ReceiptData receipt;

	private WorldPayExample(IDT_Device device, StandInReader reader) {
		this.device = device;
		this.reader = reader;
	}

	static void run(IDT_Device device, StandInReader reader, String job) throws Exception {
		// the reader knows the card's AID (contact and contactless) and sends swipes encrypted
		device.emv_setApplicationData(CARD.aid, Common.base16Decode("5F2A020840"), null);
		device.ctls_setApplicationData(Common.base16Decode("9F0607" + CARD.aid), null);
		StandInTransactions.of(reader).encryptMsr = true;
		try (StandInHosts hosts = StandInHosts.start()) {
			new WorldPayExample(device, reader).job(job);
			System.out.println("transaction host got: " + hosts.cert.requests + (hosts.prod.requests.isEmpty() ? "" : ", production host got: "
					+ hosts.prod.requests) + ", licence server asked " + hosts.license.asked + " time(s)");
		}
	}

	private void job(String job) throws Exception {
		String amount = System.getProperty("sale", "12.00");
		boolean requestOnly = Boolean.getBoolean("requestOnly");
		switch (job) {
		case "sale":
			onReader(data(TRANSACTION_TYPE.TRANSACTION_TYPE_SALE, amount), requestOnly);
			break;
		case "auth":
			hostOnly(TRANSACTION_TYPE.TRANSACTION_TYPE_COMPLETION, TRANSACTION_TYPE.TRANSACTION_TYPE_PRE_AUTH, amount);
			break;
		case "void":
			hostOnly(TRANSACTION_TYPE.TRANSACTION_TYPE_VOID, TRANSACTION_TYPE.TRANSACTION_TYPE_SALE, amount);
			break;
		case "return":
			hostOnly(TRANSACTION_TYPE.TRANSACTION_TYPE_RETURN, TRANSACTION_TYPE.TRANSACTION_TYPE_SALE, amount);
			break;
		case "reversal":
			String id = hostOnly(TRANSACTION_TYPE.TRANSACTION_TYPE_REVERSAL_PARTIAL, TRANSACTION_TYPE.TRANSACTION_TYPE_SALE, amount);
			WorldPayData full = data(TRANSACTION_TYPE.TRANSACTION_TYPE_REVERSAL_FULL, amount);
			full.transactionID = id;
			print("REVERSAL_FULL of " + id, wp.executeTransaction(device, full, this, requestOnly));
			break;
		case "quickchip":
			onReader(data(TRANSACTION_TYPE.TRANSACTION_TYPE_QUICK_CHIP_START, amount), false);
			print("QUICK_CHIP_FINISH", wp.executeTransaction(device, data(TRANSACTION_TYPE.TRANSACTION_TYPE_QUICK_CHIP_FINISH, amount), this, requestOnly));
			break;
		case "store":
		case "forward":
			WorldPayData d = data(TRANSACTION_TYPE.TRANSACTION_TYPE_SALE, amount);
			d.storeTransaction = true;
			d.storagePassword = System.getProperty("password", "");
			d.storageMemo = "example-record";
			onReader(d, false);
			File dir = Environment.getExternalStorageDirectory();
			for (String line : Files.readAllLines(new File(dir, "wp_records.txt").toPath()))
				System.out.println("  wp_records.txt: " + line);
			String file = Files.readAllLines(new File(dir, "wp_records.txt").toPath()).get(1).split("\"")[3] + ".txt";
			String xml = new String(Files.readAllBytes(new File(dir, file).toPath()), "UTF-8");
			System.out.println("  " + file + ": " + (xml.startsWith("<") ? oneLine(xml).substring(0, 90) + "..." : "not plain XML (encrypted), " + xml.length() + " characters"));
			if (job.equals("forward")) {
				done = false;
				print("forward " + d.storageMemo, wp.forwardTransaction(this, d.storageMemo, d.storagePassword, Boolean.getBoolean("bypassProcessing")));
				System.out.println("  records left: " + Files.readAllLines(new File(dir, "wp_records.txt").toPath()).size() / 10
						+ ", " + file + " exists: " + new File(dir, file).exists());
			}
			break;
		case "cancel":
			print("start SALE (no card presented)", wp.executeTransaction(device, data(TRANSACTION_TYPE.TRANSACTION_TYPE_SALE, amount), this, false));
			print("cancel during the transaction", wp.cancelTransaction());
			print("cancel when idle", wp.cancelTransaction());
			break;
		case "errors":
			print("null data", wp.executeTransaction(device, null, this, false));
			print("null listener", wp.executeTransaction(device, data(TRANSACTION_TYPE.TRANSACTION_TYPE_SALE, amount), null, false));
			print("bad amount \"12,OO\"", new WorldPay().executeTransaction(device, data(TRANSACTION_TYPE.TRANSACTION_TYPE_SALE, "12,OO"), this, false));
			WorldPayData live = data(TRANSACTION_TYPE.TRANSACTION_TYPE_SALE, amount);
			live.isTest = false;
			print("outside test mode (licence server refuses)", wp.executeTransaction(device, live, this, false));
			break;
		default:
			System.out.println("unknown -Dworldpay=" + job);
		}
	}

	private static WorldPayData data(TRANSACTION_TYPE type, String amount) {
		WorldPayData d = new WorldPayData();
		d.transactionType = type;
		d.amount = amount;
		d.isTest = Boolean.parseBoolean(System.getProperty("isTest", "true"));
		d.accountID = "1001";
		d.accountToken = "EXAMPLE-TOKEN";
		d.acceptorID = "3928907";
		d.license = "EXAMPLE-LICENCE";
		String card = System.getProperty("card", "contact");
		d.msrOnly = card.equals("swipe");
		d.enableCTLS = card.equals("tap");
		return d;
	}

	/** A reader transaction on the card -Dcard presents; waits for WorldPay's callbacks. */
	private void onReader(WorldPayData d, boolean requestOnly) throws InterruptedException {
		StandInTransactions cards = StandInTransactions.of(reader);
		String card = System.getProperty("card", "contact");
		if (card.equals("tap"))
			cards.tap(CARD);
		else if (card.equals("swipe"))
			cards.swipe(CARD);
		else
			cards.insert(CARD);
		done = false;
		print(d.transactionType.name().substring(17) + " " + d.amount + " on a " + card + " card", wp.executeTransaction(device, d, this, requestOnly));
		long end = System.currentTimeMillis() + 20000;
		while (!done && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		cards.remove();
	}

	/** A reader transaction of the first type, then the host-only type on its TransactionID. */
	private String hostOnly(TRANSACTION_TYPE type, TRANSACTION_TYPE first, String amount) throws InterruptedException {
		onReader(data(first, amount), false);
		String id = receipt == null ? "" : receipt.transID;
		WorldPayData d = data(type, type == TRANSACTION_TYPE.TRANSACTION_TYPE_REVERSAL_PARTIAL ? "1.00" : amount);
		d.transactionID = id;
		print(type.name().substring(17) + " of " + id, wp.executeTransaction(device, d, this, Boolean.getBoolean("requestOnly")));
		return id;
	}

	private static void print(String what, int rc) {
		System.out.println(what + ": rc=" + rc + (rc != 0 ? " (" + WorldPay.getErrorString(rc) + ")" : ""));
	}

	private static String oneLine(String xml) {
		return xml.replaceAll(">\\s+<", "><").replaceAll("<\\?xml[^>]*\\?>", "").trim();
	}

	@Override
	public void WorldPayCallback(String data, int returnCode, int emvCode) {
		System.out.println("  WorldPayCallback rc=" + returnCode + " emv=" + emvCode + ": " + oneLine(data));
	}

	@Override
	public void WPCallback(String data, int returnCode, int emvCode, IDTEMVData emvData, ReceiptData r) {
		System.out.println("  WPCallback rc=" + returnCode + " card data: " + (emvData == null ? "none" : "result " + emvData.result)
				+ (r == null ? ", no receipt" : ", receipt: " + (r.isApproved ? "APPROVED" : "DECLINED") + " result=" + r.result
				+ " amount=" + r.amount + " account=" + r.account + " authCode=" + r.authCode + " transID=" + r.transID
				+ " entry=" + r.entryMethod.name().substring(13) + " name=" + r.name + " type=" + r.saleType.name().substring(17)));
		receipt = r;
		done = true;
	}
}
