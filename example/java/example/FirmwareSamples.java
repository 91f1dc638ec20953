package example;

import com.zallatia.device.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Small firmware samples for the stand-in reader: a package ("FWPK", little-endian size at bytes
 * 6..9, SHA-256 of the body at bytes 32..63, a 64-byte header, then the body, which starts with
 * the version text and a NUL) and a script (TIMEOUT/SEND/WAIT lines of 64-byte reports, each a
 * report id and 63 bytes) that enters the boot loader (C7-41), erases (C7-12) and writes an image
 * in C7-43 blocks whose block 0 starts with the version text.
 */
public final class FirmwareSamples {
	public static final String VERSION = "NEO v2.10.000";

	/** Writes the samples the README names into dir, the zips for the reader's product id pid. */
	public static void write(File dir, int pid) throws IOException {
		dir.mkdirs();
		Files.write(new File(dir, "neo2.fwpk").toPath(), pack(VERSION, 2100));
		byte[] bad = pack(VERSION, 2100);
		bad[bad.length - 1] ^= 1;
		Files.write(new File(dir, "neo2_bad_hash.fwpk").toPath(), bad);
		bad = pack(VERSION, 2100);
		bad[6]++;
		Files.write(new File(dir, "neo2_bad_size.fwpk").toPath(), bad);
		String script = String.join("\n", script(VERSION)) + "\n";
		Files.write(new File(dir, "neo2.txt").toPath(), script.getBytes(StandardCharsets.US_ASCII));
		zip(new File(dir, "neo2.zip"), String.format("NEO2_%04X.txt", pid), script);
		zip(new File(dir, "neo2_other.zip"), String.format("NEO2_%04X.txt", pid + 1), script);
	}

	/** A package whose body is the version text, a NUL and filler, bodySize bytes in all. */
	public static byte[] pack(String version, int bodySize) {
		byte[] p = new byte[64 + bodySize];
		System.arraycopy("FWPK".getBytes(StandardCharsets.US_ASCII), 0, p, 0, 4);
		for (int i = 0; i < 4; i++)
			p[6 + i] = (byte) (p.length >> (8 * i));
		byte[] body = body(version, bodySize);
		System.arraycopy(body, 0, p, 64, bodySize);
		try {
			System.arraycopy(MessageDigest.getInstance("SHA-256").digest(body), 0, p, 32, 32);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		return p;
	}

	/** A script writing an image of block 0, block 1, one block at 0x1000 and a last block. */
	public static String[] script(String version) {
		byte[] image = body(version, 256 + 256 + 1024 + 128);
		List<String> lines = new ArrayList<>();
		lines.add("TIMEOUT:3000");
		send(lines, 0x41, new byte[0]);
		send(lines, 0x12, new byte[0]);
		send(lines, 0x43, block(new byte[] {0, 0, 0, 0}, image, 0, 256));
		send(lines, 0x43, block(new byte[] {1, 0, 0, 0}, image, 256, 512));
		send(lines, 0x43, block(new byte[] {0, 0x10, 0, 0}, image, 512, 1536));
		send(lines, 0x43, block(new byte[] {-1, -1, -1, -1}, image, 1536, image.length));
		return lines.toArray(new String[0]);
	}

	private static byte[] body(String version, int size) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++)
			b[i] = (byte) (i * 7);
		byte[] v = version.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(v, 0, b, 0, v.length);
		b[v.length] = 0;
		return b;
	}

	private static byte[] block(byte[] head, byte[] image, int from, int to) {
		byte[] b = Arrays.copyOf(head, 4 + to - from);
		System.arraycopy(image, from, b, 4, to - from);
		return b;
	}

	/** A SEND line with the message and a WAIT line with the reader's OK reply to it. */
	private static void send(List<String> lines, int sub, byte[] data) {
		lines.add("SEND:" + reports(Common.grsiP2Command((byte) 0xC7, (byte) sub, data)));
		lines.add("WAIT:" + reports(Common.grsiP2Command((byte) 0xC7, (byte) 0, new byte[0])));
	}

	/** The message as hex of 64-byte reports: report id 01, then up to 63 bytes. */
	private static String reports(byte[] msg) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < msg.length; i += 63)
			sb.append("01").append(Common.base16Encode(Arrays.copyOfRange(msg, i, Math.min(msg.length, i + 63))));
		return sb.toString();
	}

	private static void zip(File file, String entry, String text) throws IOException {
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(file))) {
			z.putNextEntry(new ZipEntry(entry));
			z.write(text.getBytes(StandardCharsets.US_ASCII));
			z.closeEntry();
		}
	}
}
