package com.zallatia.device.audiojack.tools;

/**
 * Firmware images prepared for an update.
 */
public class FirmwareUpdateTool {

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

		public void setBlocks(byte[][] blocks) {
			this.blocks = blocks;
		}

		public byte[] getBlock(int i) {
			return blocks[i];
		}
	}
}
