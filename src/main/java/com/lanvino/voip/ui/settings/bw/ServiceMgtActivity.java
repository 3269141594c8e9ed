/*
 * Builds a scrolling column of check boxes and number fields from the BroadWorks
 * service-management controller and rebuilds it whenever that controller's observable reports
 * changed or reloaded data. On OK it sends back only the services whose state or number differs
 * from the controller's current copy. The row fields are shared: buildRows resets and refills them
 * and save reads them, so a service without a row is never written. onCreate attaches the observer
 * before asking for the reload, and onDestroy detaches it.
 */
package com.lanvino.voip.ui.settings.bw;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlObserver;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;

/**
 * BroadWorks call settings (XSI): do not disturb, call forwarding (always, busy, no answer) and
 * remote office, for the services the server offers. The values are loaded from the server when
 * the activity opens and written back with Save.
 */
public class ServiceMgtActivity extends AppCompatActivity implements IBWServiceMgtCtrlObserver {
	private static final String TAG = ServiceMgtActivity.class.getSimpleName();

	/**
	 * Taken from Controllers in onCreate; buildRows and save both read the service objects from it
	 * on each call instead of keeping their own copies.
	 */
	private IBWServiceMgtCtrlActions mServiceMgt;
	private LinearLayout mContent;
	private CheckBox mDnd;
	private CheckBox mForwardAlways;
	private EditText mForwardAlwaysNumber;
	private CheckBox mForwardBusy;
	private EditText mForwardBusyNumber;
	private CheckBox mForwardNoAnswer;
	private EditText mForwardNoAnswerNumber;
	private CheckBox mRemoteOffice;
	private EditText mRemoteOfficeNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.tBroadWorks);
		// When the controller singletons are already torn down there is nothing to read or
		// observe, so the activity closes before touching them and mServiceMgt and mContent stay
		// null.
		if (Controllers.isDestroyed() || Observables.isDestroyed()) {
			finish();
			return;
		}
		mServiceMgt = Controllers.get().bwServiceMgt;
		ScrollView scroll = new ScrollView(this);
		mContent = new LinearLayout(this);
		mContent.setOrientation(LinearLayout.VERTICAL);
		// 16 dp converted to pixels for the screen density, e.g. 32 px at density 2.0.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		mContent.setPadding(padding, padding, padding, padding);
		scroll.addView(mContent);
		setContentView(scroll);
		// Attached before the reload request so that a reload which finishes quickly still reaches
		// buildRows through the callbacks.
		Observables.get().bwServiceMgt.attachObserver(this);
		mServiceMgt.reloadAllBroadWorksData();
		// Shows whatever the controller already holds; the callbacks rebuild the rows once the
		// reload ends.
		buildRows();
	}

	@Override
	protected void onDestroy() {
		// Observables may already be destroyed at shutdown, and detaching is skipped then.
		if (!Observables.isDestroyed()) {
			Observables.get().bwServiceMgt.detachObserver(this);
		}
		super.onDestroy();
	}

	@Override
	public void onDataChanged() {
		// buildRows touches views, so the rebuild is posted to the UI thread whatever thread the
		// callback arrives on.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				buildRows();
			}
		});
	}

	@Override
	public void onReloadDataFinished() {
		// A finished reload is handled like any data change: the rows are rebuilt.
		onDataChanged();
	}

	/**
	 * Rows are appended to mContent in call order, so the order of calls in buildRows is the order
	 * on screen.
	 */
	private CheckBox addCheck(String title, boolean checked) {
		CheckBox box = new CheckBox(this);
		box.setText(title);
		box.setChecked(checked);
		mContent.addView(box);
		return box;
	}

	private EditText addNumber(String number) {
		EditText field = new EditText(this);
		field.setInputType(InputType.TYPE_CLASS_PHONE);
		field.setText(number);
		mContent.addView(field);
		return field;
	}

	/**
	 * One row per supported service that has been loaded, showing its current value.
	 */
	private void buildRows() {
		// Stops a posted rebuild after finish, or after an early exit from onCreate when mContent
		// was never created.
		if (isFinishing() || mContent == null) {
			return;
		}
		// Nulling the check boxes means save only sees rows of the current build. The number
		// fields keep their old references, but save reads a number only when its check box is
		// non-null.
		mContent.removeAllViews();
		mDnd = mForwardAlways = mForwardBusy = mForwardNoAnswer = mRemoteOffice = null;
		String forwarding = getString(R.string.call_management_CallForwarding);

		DoNotDisturb dnd = mServiceMgt.getDoNotDisturb();
		// A row appears only when the service is both supported and loaded, e.g. busy forwarding
		// that is supported but still null before the reload gets no row.
		if (mServiceMgt.isDoNotDisturbSupported() && dnd != null) {
			mDnd = addCheck(getString(R.string.call_management_DoNotDisturb), dnd.isActive());
		}
		CallForwardingAlways always = mServiceMgt.getCallForwardingAlways();
		if (mServiceMgt.isCallForwardingAlwaysSupported() && always != null) {
			mForwardAlways = addCheck(forwarding, always.isActive());
			mForwardAlwaysNumber = addNumber(always.getForwardToPhoneNumber());
		}
		CallForwardingBusy busy = mServiceMgt.getCallForwardingBusy();
		if (mServiceMgt.isCallForwardingBusySupported() && busy != null) {
			mForwardBusy = addCheck(forwarding + " (busy)", busy.isActive());
			mForwardBusyNumber = addNumber(busy.getForwardToPhoneNumber());
		}
		CallForwardingNoAnswer noAnswer = mServiceMgt.getCallForwardingNoAnswer();
		if (mServiceMgt.isCallForwardingNoAnswerSupported() && noAnswer != null) {
			mForwardNoAnswer = addCheck(forwarding + " (no answer)", noAnswer.isActive());
			mForwardNoAnswerNumber = addNumber(noAnswer.getForwardToPhoneNumber());
		}
		RemoteOffice remoteOffice = mServiceMgt.getRemoteOffice();
		if (mServiceMgt.isRemoteOfficeSupported() && remoteOffice != null) {
			mRemoteOffice = addCheck("Remote Office", remoteOffice.isActive());
			mRemoteOfficeNumber = addNumber(remoteOffice.getRemoteOfficeNumber());
		}
		Button save = new Button(this);
		save.setText(android.R.string.ok);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		mContent.addView(save);
	}

	/**
	 * A null field gives an empty string, and trimming makes " 555 " compare equal to "555".
	 */
	private static String text(EditText field) {
		return field == null ? "" : field.getText().toString().trim();
	}

	/**
	 * Writes the changed services back to the server.
	 */
	private void save() {
		try {
			// Each block compares against the controller's current object and sends a changed
			// clone, so the held object is left untouched before the set call, and a service with
			// no difference sends nothing.
			DoNotDisturb dnd = mServiceMgt.getDoNotDisturb();
			if (mDnd != null && dnd != null && dnd.isActive() != mDnd.isChecked()) {
				DoNotDisturb changed = dnd.clone();
				changed.setActive(mDnd.isChecked());
				mServiceMgt.setDoNotDisturb(changed);
			}
			CallForwardingAlways always = mServiceMgt.getCallForwardingAlways();
			// TextUtils.equals counts two nulls as equal, but a null stored number against an
			// empty field counts as a change and is sent.
			if (mForwardAlways != null && always != null && (always.isActive() != mForwardAlways.isChecked()
					|| !TextUtils.equals(always.getForwardToPhoneNumber(), text(mForwardAlwaysNumber)))) {
				CallForwardingAlways changed = always.clone();
				changed.setActive(mForwardAlways.isChecked());
				changed.setForwardToPhoneNumber(text(mForwardAlwaysNumber));
				mServiceMgt.setCallForwardingAlways(changed);
			}
			CallForwardingBusy busy = mServiceMgt.getCallForwardingBusy();
			if (mForwardBusy != null && busy != null && (busy.isActive() != mForwardBusy.isChecked()
					|| !TextUtils.equals(busy.getForwardToPhoneNumber(), text(mForwardBusyNumber)))) {
				CallForwardingBusy changed = busy.clone();
				changed.setActive(mForwardBusy.isChecked());
				changed.setForwardToPhoneNumber(text(mForwardBusyNumber));
				mServiceMgt.setCallForwardingBusy(changed);
			}
			CallForwardingNoAnswer noAnswer = mServiceMgt.getCallForwardingNoAnswer();
			if (mForwardNoAnswer != null && noAnswer != null && (noAnswer.isActive() != mForwardNoAnswer.isChecked()
					|| !TextUtils.equals(noAnswer.getForwardToPhoneNumber(), text(mForwardNoAnswerNumber)))) {
				CallForwardingNoAnswer changed = noAnswer.clone();
				changed.setActive(mForwardNoAnswer.isChecked());
				changed.setForwardToPhoneNumber(text(mForwardNoAnswerNumber));
				mServiceMgt.setCallForwardingNoAnswer(changed);
			}
			RemoteOffice remoteOffice = mServiceMgt.getRemoteOffice();
			if (mRemoteOffice != null && remoteOffice != null && (remoteOffice.isActive() != mRemoteOffice.isChecked()
					|| !TextUtils.equals(remoteOffice.getRemoteOfficeNumber(), text(mRemoteOfficeNumber)))) {
				RemoteOffice changed = remoteOffice.clone();
				changed.setActive(mRemoteOffice.isChecked());
				changed.setRemoteOfficeNumber(text(mRemoteOfficeNumber));
				mServiceMgt.setRemoteOffice(changed);
			}
			// Reached only when every set call returned; a BroadWorksException skips the remaining
			// services, keeps the screen open and shows the message, and services earlier in the
			// order may already have been written.
			finish();
		} catch (BroadWorksException e) {
			Log.w(TAG, "save failed: " + e.getMessage());
			// A fixed label is shown when the exception carries no message.
			CustomToast.makeCustText(this, e.getMessage() != null ? e.getMessage() : "BroadWorks", Toast.LENGTH_LONG).show();
		}
	}
}
