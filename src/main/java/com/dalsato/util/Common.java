/*
 * Returns random decimal strings of ints from 1 to Integer.MAX_VALUE - 1, never zero or negative.
 */
package com.dalsato.util;

import java.util.Random;

public final class Common {

	private static final Random random = new Random();

	private Common() {

	}

	public static String randomVal() {
		return String.valueOf(random.nextInt(Integer.MAX_VALUE - 1) + 1);
	}
}
