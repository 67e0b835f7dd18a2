package com.dralatec.traceback.attribution;

/**
 * A 64-bit Feistel block cipher with 16 rounds.
 *
 */
public final class BlockCipher {
	/**
	 * Transform the given block with the given round keys, which are used in
	 * reverse order.
	 *
	 * @param block the 64-bit block as four chars, overwritten with the result
	 * @param key the 18 round keys
	 * @return the result (as two integers)
	 */
	public static int[] transformBlock(char[] block, int[] key) {
		int b0 = (block[0] << 16) + block[1];
		int b1 = (block[2] << 16) + block[3];
		reverse(key);
		for (int i = 0; i < 16; i++) {
			int a0 = key[i] ^ b0;
			CipherTables ct = CipherTables.instance;
			int b00 = ct.tables[0][a0 >>> 24];
			int b01 = ct.tables[1][a0 >>> 16 & 255];
			int b10 = ct.tables[2][a0 >>> 8 & 255];
			int c0 = ct.tables[3][a0 & 255];
			int b11 = b00 + b01 ^ b10;
			int c1 = b11 + c0 ^ b1;
			b0 = c1;
			b1 = a0;
		}

		b0 = b0 ^ key[16];
		b1 = b1 ^ key[17];
		int[] cipherText = { b1, b0 };
		block[0] = (char) (b1 >>> 16);
		block[1] = (char) b1;
		block[2] = (char) (b0 >>> 16);
		block[3] = (char) b0;
		reverse(key);
		return cipherText;
	}

	private static void reverse(int[] key) {
		for (int i = 0; i < key.length / 2; ++i) {
			int n = key[i];
			key[i] = key[key.length - i - 1];
			key[key.length - i - 1] = n;
		}
	}
}
