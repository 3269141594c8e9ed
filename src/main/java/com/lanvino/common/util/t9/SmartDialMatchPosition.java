package com.lanvino.common.util.t9;

/**
 * Part of a text (start inclusive, end exclusive) matched by a dial pad query.
 */
public class SmartDialMatchPosition
{
	public int start;
	public int end;

	public SmartDialMatchPosition(int start, int end) {
		this.start = start;
		this.end = end;
	}

	@Override
	public String toString() {
		return "[" + start + ", " + end + ")";
	}
}
