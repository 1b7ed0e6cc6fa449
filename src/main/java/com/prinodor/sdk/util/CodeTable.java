package com.prinodor.sdk.util;

public class CodeTable {

	private static int[] codeTable = new int[] { 12, 13, 15, 17, 19, 20, 26,
			31, 5, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Maps levels 0 to 7 to fixed codes, e.g. level 3 gives 18; any other level gives -1.
	 */
	public static int codeFor(int level) {

		if (level == 7) {
			return 32;
		} else if (level == 6) {
			return 27;
		} else if (level == 5) {
			return 21;
		} else if (level == 4) {
			return 20;
		} else if (level == 3) {
			return 18;
		} else if (level == 2) {
			return 16;
		} else if (level == 1) {
			return 14;
		} else if (level == 0) {
			return 13;
		}

		return -1;
	}
}
