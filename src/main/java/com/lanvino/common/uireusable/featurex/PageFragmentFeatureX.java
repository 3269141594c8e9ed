package com.lanvino.common.uireusable.featurex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.util.Log;

public abstract class PageFragmentFeatureX extends Fragment
		implements ILoginPage, View.OnClickListener, View.OnLongClickListener {

	private static final String TAG = PageFragmentFeatureX.class.getSimpleName();

	private ILoginFlow mFlow;

	/**
	 * -1 means no layout was set by annotation parsing. Both checkLayoutOrCrash() and
	 * onCreateView() test for a negative value.
	 */
	@LayoutRes protected int mLayoutId = -1;

	private Context mContextInternal;

	/**
	 * Do not use!
	 */
	@Deprecated
	public PageFragmentFeatureX() {
		// The system recreates fragments through this constructor. On this path the flow and
		// context are never set, so getLoginFlow() and getContextInternal() return null until
		// their setters are called.
		Log.d(TAG, "Calling empty constructor! Errors may occur.");
		AnnotationParser.parsePredefinedFields(this);
	}

	@SuppressLint("ValidFragment")
	public PageFragmentFeatureX(@NonNull Context context, @NonNull ILoginFlow loginFlow) {
		setContextInternal(context);
		setLoginFlow(loginFlow);
		// mLayoutId only changes from -1 when parsing reads the @Layout annotation. The check must
		// therefore run after parsing, or every page would throw.
		AnnotationParser.parsePredefinedFields(this);
		checkLayoutOrCrash();
	}

	/**
	 * @inheritDoc
	 * @throws RuntimeException if called before #onCreateView() is invoked
	 */
	@Override
	@NonNull
	public View getView() {
		View realView = super.getView();
		// Returns non-null or throws, so callers never need a null check after onCreateView().
		if (realView == null) {
			throw new RuntimeException("Do not invoke #getView() before #onCreateView() is called!");
		} else {
			return realView;
		}
	}

	// View.OnClickListener is passed to all parsed views, but can be
	// overwritten or removed if not needed in later implementations
	@Override
	public void onClick(View v) {
		// to be overridden
	}

	// Same as with OnClickListener
	@Override
	public boolean onLongClick(View v) {
		// can be removed
		return false;
	}

	/**
	 * Inflates default content layout from {@code mLayoutId}. It will call {@link AnnotationParser#parseViews(Object, View, boolean)} on it immediatelly.
	 * In case {@code mLayoutId} is not set, a {@code TextView} describing the bad state is returned instead.
	 * This method is necessary to be called with super when {@code getView()} is needed to be used befor {@link #onStart()} is called.
	 * Otherwise, overriding is preferred.
	 *
	 * @return the root {@code View} of this page
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View returnView;

		// Instead of crashing, a missing layout shows a full-screen message naming the class. The
		// activity is used when attached, otherwise the context from Controllers.
		if (mLayoutId < 0) {
			Context context = (getActivity() == null) ?
					Controllers.get().base.getContext()
					: getActivity();
			TextView textView = new TextView(context);
			String className = this.getClass().getSimpleName() + ": ";
			String message = className + context.getString(R.string.tFeatureX_bad_state);

			textView.setText(message);
			textView.setGravity(Gravity.CENTER);
			textView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			Log.w(TAG, "Asking for a new root View without setting the #mLayoutId. This may crash the app in the future.");
			returnView = textView;
		} else {
			// The root of the layout must be a ViewGroup, or this cast throws. attachToRoot is
			// false because the fragment manager adds the returned view to the container itself.
			ViewGroup layout = (ViewGroup) inflater.inflate(mLayoutId, container, false);
			AnnotationParser.parseViews(this, layout, false);
			returnView = layout;
		}

		// The ID is derived from the class name. For example, "LoginPage_layout".hashCode() gives
		// the same ID on every run, and two instances of one class share it.
		String layoutName = this.getClass().getSimpleName() + "_layout";
		returnView.setId(layoutName.hashCode());
		Log.i(TAG, "Setting #onCreateView() layout ID to \"" + layoutName + "\"#hashCode(): " + layoutName.hashCode());
		return returnView;
	}

	/** {@inheritDoc} */
	@Override
	public void onStart() {
		super.onStart();
		// getView() throws rather than returning null, so only the instanceof test filters
		// anything here. The fallback TextView is skipped. This second parse passes true, unlike
		// the false pass in onCreateView().
		if (getView() != null && getView() instanceof ViewGroup) {
			AnnotationParser.parseViews(this, this.getView(), true);
		}
	}

	private void checkLayoutOrCrash() {
		if (mLayoutId < 0) {
			throw new RuntimeException(this.getClass().getSimpleName() + " must have a @Layout annotation above the class name " +
					"in order to inflate the layout.");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setLoginFlow(@NonNull ILoginFlow loginFlow) {
		mFlow = loginFlow;
	}

	/**
	 * Call this method to access flow of the whole {@code ILoginPage} actions.
	 * You can then declare your {@code ILoginPage} current state or get information about the whole {@code ILoginFlow}.
	 *
	 * @return {@code ILoginFlow} to which this page belongs to
	 */
	@NonNull
	public ILoginFlow getLoginFlow() {
		return mFlow;
	}

	@NonNull
	public Context getContextInternal() {
		return mContextInternal;
	}

	public void setContextInternal(@NonNull Context context) {
		mContextInternal = context;
	}
}
