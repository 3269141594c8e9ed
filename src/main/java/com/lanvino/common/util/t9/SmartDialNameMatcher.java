package com.lanvino.common.util.t9;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Matches a dial pad query (digits) against names, by the letters on the keys (abc = 2 ...
 * wxyz = 9), and against numbers; keeps the matched positions for highlighting.
 */
public class SmartDialNameMatcher
{
	private String mQuery;
	private ArrayList<SmartDialMatchPosition> mMatchPositions = new ArrayList<SmartDialMatchPosition>();
	private final Map<Integer, List<SmartDialMatchPosition>> mSmartDialMatchPositions = new HashMap<Integer, List<SmartDialMatchPosition>>();

	public SmartDialNameMatcher(String query) {
		setQuery(query);
	}

	public void setQuery(String query) {
		mQuery = query == null ? "" : query;
	}

	public String getQuery() {
		return mQuery;
	}

	/** Positions found by the last successful matchesName. */
	public ArrayList<SmartDialMatchPosition> getMatchPositions() {
		return mMatchPositions;
	}

	/** Match positions kept per contact id. */
	public Map<Integer, List<SmartDialMatchPosition>> getSmartDialMatchPositions() {
		return mSmartDialMatchPositions;
	}

	/** The dial pad key of a character, or 0 when it has none. */
	static char keyOf(char c) {
		char ch = Character.toLowerCase(baseChar(c));
		if (ch >= '0' && ch <= '9')
			return ch;
		if (ch >= 'a' && ch <= 'z') {
			final String keys = "22233344455566677778889999";
			return keys.charAt(ch - 'a');
		}
		if (ch == '+')
			return '+';
		return 0;
	}

	private static char baseChar(char c) {
		if (c < 128)
			return c;
		String d = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
		return d.length() > 0 ? d.charAt(0) : c;
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c);
	}

	/**
	 * True when the query spells the start of a word of the name (and may run on into the
	 * following words), or the initials of consecutive words. The matched parts are kept in
	 * getMatchPositions.
	 */
	public boolean matchesName(String name) {
		if (name == null || mQuery.length() == 0)
			return false;
		for (int i = 0; i < name.length(); i++) {
			if (!isWordChar(name.charAt(i)) || (i > 0 && isWordChar(name.charAt(i - 1))))
				continue;
			ArrayList<SmartDialMatchPosition> pos = matchFrom(name, i);
			if (pos == null)
				pos = matchInitials(name, i);
			if (pos != null) {
				mMatchPositions = pos;
				return true;
			}
		}
		return false;
	}

	/** Query matched letter by letter from a word start, continuing across word breaks. */
	private ArrayList<SmartDialMatchPosition> matchFrom(String name, int from) {
		ArrayList<SmartDialMatchPosition> pos = new ArrayList<SmartDialMatchPosition>();
		int q = 0;
		int i = from;
		int segStart = from;
		while (q < mQuery.length() && i < name.length()) {
			char c = name.charAt(i);
			if (!isWordChar(c)) {
				if (i > segStart)
					pos.add(new SmartDialMatchPosition(segStart, i));
				i++;
				segStart = i;
				continue;
			}
			if (keyOf(c) != mQuery.charAt(q))
				return null;
			q++;
			i++;
		}
		if (q < mQuery.length())
			return null;
		if (i > segStart)
			pos.add(new SmartDialMatchPosition(segStart, i));
		return pos;
	}

	/** Query matched by the first letters of consecutive words. */
	private ArrayList<SmartDialMatchPosition> matchInitials(String name, int from) {
		ArrayList<SmartDialMatchPosition> pos = new ArrayList<SmartDialMatchPosition>();
		int q = 0;
		int i = from;
		while (q < mQuery.length() && i < name.length()) {
			if (keyOf(name.charAt(i)) != mQuery.charAt(q))
				return null;
			pos.add(new SmartDialMatchPosition(i, i + 1));
			q++;
			while (i < name.length() && isWordChar(name.charAt(i)))
				i++;
			while (i < name.length() && !isWordChar(name.charAt(i)))
				i++;
		}
		return q == mQuery.length() && pos.size() > 1 ? pos : null;
	}

	/**
	 * Where the query's digits occur in the text's digits (other characters are skipped), as a
	 * position in the text; null when they don't.
	 */
	public SmartDialMatchPosition matchesNumber(String text) {
		if (text == null || mQuery.length() == 0)
			return null;
		StringBuilder digits = new StringBuilder();
		List<Integer> index = new ArrayList<Integer>();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= '0' && c <= '9') || c == '+' || c == '*' || c == '#') {
				digits.append(c);
				index.add(i);
			}
		}
		int at = digits.indexOf(mQuery);
		if (at < 0)
			return null;
		return new SmartDialMatchPosition(index.get(at), index.get(at + mQuery.length() - 1) + 1);
	}
}
