package com.lanvino.common.samples;

/**
 * Integer arithmetic used as the sample for unit tests.
 */
public class CalculatorSample
{
	public static int add(int x, int y) {
		return x + y;
	}

	public static int subtract(int x, int y) {
		return x - y;
	}

	public static int multiply(int x, int y) {
		return x * y;
	}

	/** Integer division, truncated toward zero. */
	public static int divide(int x, int y) {
		return x / y;
	}
}
