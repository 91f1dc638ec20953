package com.zallatia.device.audiojack.tools;

import java.util.Arrays;

/**
 * What an app hands to the SDK (IDT_Device.setIDT_Device) so that a firmware update reports to it:
 * it carries the app's FirmwareUpdateToolMsg, which gets the update's progress and result (301
 * done, 303 failed, 310 first pass of a script done), and builds the FMStruct the transports read
 * from the script or image the app gives.
 */
public class FirmwareUpdateTool {
	/** Block size of the 0x42 block protocol: parts of 1024, 1024 and 256 bytes. */
	static final int BLOCK = 2304, CHECKSUM_BLOCK = 256;

	private final FirmwareUpdateToolMsg msg;

	public FirmwareUpdateTool(FirmwareUpdateToolMsg msg) {
		this.msg = msg;
	}

	/** The app's receiver of progress and result. */
	public FirmwareUpdateToolMsg getMsg() {
		return msg;
	}

	/** A script: one KEY:value line each (TIMEOUT, SLEEP, SEND, WAIT). */
	public FMStruct makeFMStruct(String[] lines) {
		FMStruct fm = new FMStruct();
		fm.commands = lines;
		return fm;
	}

	/**
	 * An image: blockS is the whole of it. For the 0x42 block protocol it is also cut into blocks
	 * of 2304 bytes (the last one zero-padded) with its last 256 bytes as the checksum block:
	 * getBlock(0) first, then N more blocks, then blockN.
	 */
	public FMStruct makeFMStruct(byte[] image) {
		FMStruct fm = new FMStruct();
		fm.blockS = image;
		int body = Math.max(0, image.length - CHECKSUM_BLOCK);
		fm.blockN = Arrays.copyOfRange(image, body, body + CHECKSUM_BLOCK);
		byte[] rest = Arrays.copyOf(image, body);
		int blocks = Math.max(1, (body + BLOCK - 1) / BLOCK);
		fm.blocks = new byte[blocks][];
		for (int i = 0; i < blocks; i++)
			fm.blocks[i] = Arrays.copyOfRange(rest, i * BLOCK, i * BLOCK + BLOCK);
		fm.N = blocks - 1;
		return fm;
	}

	/** One firmware image: a command script, or a whole image in blocks. */
	public static class FMStruct {
		/** Script lines (TIMEOUT:, SLEEP:, SEND:, WAIT:), or null for a binary image. */
		public String[] commands;
		/** The whole image. */
		public byte[] blockS;
		/** The checksum block. */
		public byte[] blockN;
		/** How many blocks follow block 0. */
		public int N;
		private byte[][] blocks;

		public byte[] getBlock(int i) {
			return blocks[i];
		}
	}
}
