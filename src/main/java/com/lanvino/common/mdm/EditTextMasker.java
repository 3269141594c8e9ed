package com.lanvino.common.mdm;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Observable;
import java.util.Observer;

/**
 * Shows bullets in an EditText while keeping what the user really typed; observers receive the
 * real text (as the update data) after each edit. Text made only of bullets that is set as a
 * whole stands for a value kept elsewhere and is not reported; typing into it starts anew.
 */
public class EditTextMasker implements TextWatcher
{
	public static final char MASK = '\u2022';

	/**
	 * The observable the masker reports through; its tag tells the fields apart.
	 */
	public static class MaskerObservable extends Observable
	{
		private final String mTag;

		MaskerObservable(String tag) {
			mTag = tag;
		}

		public String getTag() {
			return mTag;
		}

		void report(String text) {
			setChanged();
			notifyObservers(text);
		}
	}

	private final MaskerObservable mObservable;
	private final EditText mEditText;
	private final StringBuilder mReal = new StringBuilder();
	private boolean mSelfChange;
	private boolean mChanged;
	private boolean mPlaceholder;

	public EditTextMasker(String tag, EditText editText) {
		mObservable = new MaskerObservable(tag);
		mEditText = editText;
		mEditText.addTextChangedListener(this);
	}

	public void attachObserver(Observer observer) {
		mObservable.addObserver(observer);
	}

	private static boolean onlyMask(CharSequence s) {
		if (s.length() == 0)
			return false;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) != MASK)
				return false;
		}
		return true;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (mSelfChange)
			return;
		CharSequence inserted = s.subSequence(start, start + count);
		if (start == 0 && count == s.length() && onlyMask(inserted)) {
			mPlaceholder = true;
			mReal.setLength(0);
			return;
		}
		StringBuilder typed = new StringBuilder();
		for (int i = 0; i < inserted.length(); i++) {
			if (inserted.charAt(i) != MASK)
				typed.append(inserted.charAt(i));
		}
		if (mPlaceholder) {
			mPlaceholder = false;
			mReal.setLength(0);
			mReal.append(typed);
		} else {
			int from = Math.min(start, mReal.length());
			int to = Math.min(start + before, mReal.length());
			mReal.replace(from, to, typed.toString());
		}
		mChanged = true;
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (mSelfChange || !mChanged)
			return;
		mChanged = false;
		mSelfChange = true;
		try {
			int cursor = mEditText.getSelectionEnd();
			StringBuilder bullets = new StringBuilder();
			for (int i = 0; i < mReal.length(); i++)
				bullets.append(MASK);
			s.replace(0, s.length(), bullets);
			if (cursor >= 0)
				mEditText.setSelection(Math.min(cursor, s.length()));
		} finally {
			mSelfChange = false;
		}
		mObservable.report(mReal.toString());
	}
}
