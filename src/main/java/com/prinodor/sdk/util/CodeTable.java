package com.prinodor.sdk.util;

public class CodeTable {

	private static int[] codeTable = new int[] { 12, 13, 15, 17, 19, 20, 26,
			31, 5, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Maps AMR-NB modes 0 to 7 to their frame sizes in bytes, header included; others give -1.
	 */
	public static int codeFor(int mode) {

		if (mode == 7) {
			return 32;
		} else if (mode == 6) {
			return 27;
		} else if (mode == 5) {
			return 21;
		} else if (mode == 4) {
			return 20;
		} else if (mode == 3) {
			return 18;
		} else if (mode == 2) {
			return 16;
		} else if (mode == 1) {
			return 14;
		} else if (mode == 0) {
			return 13;
		}

		return -1;
	}
}
