/*
 * Part of the plain stand-in reader (not a real reader): firmware updates. Its own rules:
 * - a package (C7-74 probe, C7-71 start with the big-endian size, C7-72 blocks numbered from 1
 *   big-endian, none empty, C7-73 check, C7-75 apply) must come in block order and reach the size
 *   given; C7-73 checks the "FWPK" header, the little-endian size at bytes 6..9 and the SHA-256 at
 *   bytes 32..63 of the package bytes after its 64-byte header;
 * - an image by script (C7-41 boot loader, C7-12 erase, C7-43 blocks) must come after the erase
 *   as block 0, block 1 (headers 00000000, 01000000), then blocks at rising little-endian
 *   addresses, each following the one before, then the last block (header FFFFFFFF);
 * - after a complete update the firmware version becomes the NUL-terminated text at the start of
 *   the image's body (after the package header; at the start of block 0). A bad block, size or
 *   hash answers status 0A and leaves the version as it was.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import standin.StandInReader.Reply;

final class StandInFirmware {
	static final int HEADER = 64, MAX_VERSION = 32;
	private final StandInReader reader;
	// package download: the size announced, the next block number, what came, what passed C7-73
	private int size = -1, nextBlock;
	private final ByteArrayOutputStream pkg = new ByteArrayOutputStream();
	private byte[] checked;
	// image by script: boot loader mode, the image since the erase (null: none), block order
	private boolean bootLoader;
	private ByteArrayOutputStream image;
	private int smallBlocks;
	private long nextAddress;

	private StandInFirmware(StandInReader reader) {
		this.reader = reader;
	}

	static void install(StandInReader reader) {
		StandInFirmware f = new StandInFirmware(reader);
		reader.on(0xC7, 0x74, d -> Reply.ok(new byte[0]));
		reader.on(0xC7, 0x71, f::start);
		reader.on(0xC7, 0x72, f::block);
		reader.on(0xC7, 0x73, f::check);
		reader.on(0xC7, 0x75, f::apply);
		reader.on(0xC7, 0x41, f::bootLoader);
		reader.on(0xC7, 0x12, f::erase);
		reader.on(0xC7, 0x43, f::write);
	}

	private static final Reply FAILED = Reply.error(StandInReader.FAILED), OK = Reply.ok(new byte[0]);

	private synchronized Reply start(byte[] d) {
		if (d.length != 4)
			return Reply.error(StandInReader.INCORRECT_PARAMETER);
		size = ((d[0] & 0xFF) << 24) | ((d[1] & 0xFF) << 16) | ((d[2] & 0xFF) << 8) | (d[3] & 0xFF);
		nextBlock = 1;
		pkg.reset();
		checked = null;
		return OK;
	}

	private synchronized Reply block(byte[] d) {
		if (size < 0 || d.length < 3 || (((d[0] & 0xFF) << 8) | (d[1] & 0xFF)) != nextBlock
				|| pkg.size() + d.length - 2 > size)
			return FAILED;
		pkg.write(d, 2, d.length - 2);
		nextBlock++;
		return OK;
	}

	private synchronized Reply check(byte[] d) {
		byte[] p = pkg.toByteArray();
		size = -1;
		if (p.length < HEADER || !new String(p, 0, 4, StandardCharsets.US_ASCII).equals("FWPK")
				|| littleEndian(p, 6) != p.length
				|| !Arrays.equals(sha256(Arrays.copyOfRange(p, HEADER, p.length)), Arrays.copyOfRange(p, 32, 64)))
			return FAILED;
		checked = p;
		return OK;
	}

	private synchronized Reply apply(byte[] d) {
		if (checked == null)
			return FAILED;
		reader.firmwareVersion = version(checked, HEADER);
		checked = null;
		return OK;
	}

	private synchronized Reply bootLoader(byte[] d) {
		bootLoader = true;
		return OK;
	}

	private synchronized Reply erase(byte[] d) {
		if (!bootLoader)
			return FAILED;
		image = new ByteArrayOutputStream();
		smallBlocks = 0;
		nextAddress = -1;
		return OK;
	}

	private synchronized Reply write(byte[] d) {
		if (image == null || d.length < 4)
			return FAILED;
		long head = littleEndian(d, 0) & 0xFFFFFFFFL;
		boolean ok;
		if (head == 0xFFFFFFFFL)
			ok = smallBlocks == 2;
		else if (smallBlocks < 2)
			ok = head == smallBlocks++;
		else {
			ok = nextAddress < 0 || head == nextAddress;
			nextAddress = head + d.length - 4;
		}
		if (!ok) {
			image = null;
			return FAILED;
		}
		image.write(d, 4, d.length - 4);
		if (head == 0xFFFFFFFFL) {
			reader.firmwareVersion = version(image.toByteArray(), 0);
			image = null;
			bootLoader = false;
		}
		return OK;
	}

	private static int littleEndian(byte[] b, int at) {
		return (b[at] & 0xFF) | ((b[at + 1] & 0xFF) << 8) | ((b[at + 2] & 0xFF) << 16) | ((b[at + 3] & 0xFF) << 24);
	}

	private static String version(byte[] b, int from) {
		int end = from;
		while (end < b.length && end < from + MAX_VERSION && b[end] != 0)
			end++;
		return new String(b, from, end - from, StandardCharsets.US_ASCII);
	}

	static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
