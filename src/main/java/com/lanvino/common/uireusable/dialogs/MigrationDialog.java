/*
 * Builds a non-cancelable alert dialog with one button for each installed app that data can be
 * imported from, plus a required cancel button. The Builder collects optional title and message
 * resources, theme, accent color, button gravity, and whether to hide the app buttons. build()
 * inflates the layout, adds the buttons, and wraps the AlertDialog in a MigrationDialog whose
 * show() and dismiss() forward to it. Each button reports its choice through the OnClickListener
 * and then dismisses the dialog.
 */
package com.lanvino.common.uireusable.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions;
import com.lanvino.common.controller.provisioning.EUserType;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Class for creating migration dialog. It accepts dynamic number of options (matching installed apps). Button positioning could be controlled by parameters.
 * 
 * In order to use this class roughly following steps are needed:<br />
 * 1. Call MigrationDialog.createBuilder(context).<br />
 * 2. Set all needed properties using Builder's methods (like setTitle, setMessage, etc...).<br />
 * 3. Create the dialog using build() and show/dismiss the returned instance.
 */
public class MigrationDialog {

	@SuppressWarnings("unused")
	private static final String TAG = MigrationDialog.class.getSimpleName();

	/**
	 * Set only through setDialog, which build() calls.
	 */
	private Dialog mDialog;

	void setDialog(Dialog dialog) {
		mDialog = dialog;
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}

	public static Builder createBuilder(Context context) {
		return new Builder(context);
	}

	public static class Builder {
		/**
		 * -1 marks title, message and theme as unset. For the accent color it is also the value
		 * actually used, which as an ARGB int is opaque white.
		 */
		private int mTitleId = -1;
		private int mMessageId = -1;
		private int mThemeId = -1;
		private int mAccentColor = -1;
		private boolean mHideOptionButtons;
		private int mButtonsGravity = Gravity.END;
		private String mCancelButtonText;
		private OnClickListener mListener;

		private Context mContext;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(int id) {
			mTitleId = id;
			return this;
		}

		public Builder setMessage(int id) {
			mMessageId = id;
			return this;
		}

		public Builder setTheme(int themeId) {
			mThemeId = themeId;
			return this;
		}

		public Builder setAccentColor(int color) {
			mAccentColor = color;
			return this;
		}

		public Builder hideOptionButtons() {
			mHideOptionButtons = true;
			return this;
		}

		public Builder setButtonsGravity(int gravity) {
			mButtonsGravity = gravity;
			return this;
		}

		public Builder setCancelButtonText(String text) {
			mCancelButtonText = text;
			return this;
		}

		public Builder setListener(OnClickListener listener) {
			mListener = listener;
			return this;
		}

		public MigrationDialog build() {
			// An unset theme becomes 0, which leaves AlertDialog.Builder to pick the context's
			// default alert dialog theme.
			final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext, mThemeId != -1 ? mThemeId : 0);
			LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout contentView = (LinearLayout) layoutInflater.inflate(R.layout.data_migration_dialog, null);

			TextView title = (TextView) contentView.findViewById(R.id.data_migration_dialog_title_text_view);
			if (mTitleId != -1) {
				// Only the title takes the accent color; the message keeps the color from the
				// layout.
				title.setTextColor(mAccentColor);
				title.setText(mTitleId);
			} else {
				title.setVisibility(View.GONE);
			}

			TextView message = (TextView) contentView.findViewById(R.id.data_migration_dialog_message_text_view);
			if (mMessageId != -1) {
				message.setText(mMessageId);
			} else {
				message.setVisibility(View.GONE);
			}

			// This is checked before the dialog is created, because the dialog is not cancelable
			// by back or outside touch, so without cancel text and a listener there would be no
			// way to close it.
			if (TextUtils.isEmpty(mCancelButtonText) || mListener == null) {
				throw new RuntimeException("You must define the cancel button text and listener!");
			}

			dialogBuilder.setView(contentView);
			dialogBuilder.setCancelable(false);
			final AlertDialog dialog = dialogBuilder.create();

			LinearLayout buttonsContainer = (LinearLayout) contentView.findViewById(R.id.data_migration_dialog_buttons_container);
			// Gravity applies to the container's children, so by default all buttons line up at
			// the end.
			buttonsContainer.setGravity(mButtonsGravity);

			if (!mHideOptionButtons) {
				final List<IMigrateCtrlActions.EMigrateApp> installedApps = Controllers.get().migrate.getInstalledApps();
				// Entries are removed in place and then sorted, so both steps need the list from
				// getInstalledApps to be modifiable.
				sanitizeList(installedApps);

				// Sorts by title with String.compareTo, which is case-sensitive, so "Zeta" comes
				// before "alpha".
				Collections.sort(installedApps, new Comparator<IMigrateCtrlActions.EMigrateApp>() {
					@Override
					public int compare(IMigrateCtrlActions.EMigrateApp lhs, IMigrateCtrlActions.EMigrateApp rhs) {
						return lhs.getTitle().compareTo(rhs.getTitle());
					}
				});

				for (IMigrateCtrlActions.EMigrateApp item : installedApps) {
					String text = mContext.getString(R.string.tImportDialogButtonTextFormat, item.getTitle());
					Button button = createButton(text);
					// The tag carries the app so the click handler can read back which button was
					// pressed.
					button.setTag(item);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							IMigrateCtrlActions.EMigrateApp chosenApp = (IMigrateCtrlActions.EMigrateApp) v.getTag();
							// The listener is called before dismiss, so it runs while the dialog
							// is still showing.
							mListener.onPerformImport(chosenApp);
							dialog.dismiss();
						}
					});

					buttonsContainer.addView(button);
				}
			}

			// Added after the app buttons, so cancel is always last in the container, and it is
			// shown even when the option buttons are hidden.
			Button cancelButton = createButton(mCancelButtonText);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onCanceled();
					dialog.dismiss();
				}
			});
			buttonsContainer.addView(cancelButton);

			MigrationDialog migrationDialog = new MigrationDialog();
			migrationDialog.setDialog(dialog);
			return migrationDialog;
		}

		private void sanitizeList(List<IMigrateCtrlActions.EMigrateApp> installedApps) {
			EUserType userType = Controllers.get().provisioning.getUserType();
			// Only SOLO users lose the two Stretto entries; other user types see every installed
			// app.
			if (userType == EUserType.SOLO) {
				Iterator<IMigrateCtrlActions.EMigrateApp> iterator = installedApps.iterator();
				while (iterator.hasNext()) {
					IMigrateCtrlActions.EMigrateApp migrateApp = iterator.next();
					if (migrateApp == IMigrateCtrlActions.EMigrateApp.BriaStretto
							|| migrateApp == IMigrateCtrlActions.EMigrateApp.BriaStrettoTablet) {
						iterator.remove();
					}
				}
			}
		}

		private Button createButton(String text) {
			Button button = new Button(mContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			button.setLayoutParams(params);
			button.setText(text);
			button.setTextColor(mAccentColor);
			button.setSingleLine();
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			button.setEllipsize(TextUtils.TruncateAt.END);
			button.setAllCaps(true);

			// Resolves selectableItemBackground from the context theme. If the attribute is
			// missing, getResourceId falls back to 0, which leaves the button with no background.
			// The TypedArray is recycled right after use.
			TypedArray a = mContext.obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
			button.setBackgroundResource(a.getResourceId(0, 0));
			a.recycle();

			return button;
		}
	}

	public interface OnClickListener {
		/**
		 * Called with the app whose button was tapped, before the dialog is dismissed.
		 */
		void onPerformImport(IMigrateCtrlActions.EMigrateApp app);
		/**
		 * Called from the cancel button, also before the dialog is dismissed.
		 */
		void onCanceled();
	}
}
