/*
 * Lists the brand colours and lets the user edit one at a time in a ColorPickerDialog. onCreate
 * wires the RecyclerView and adapter to the presenter's data provider. Between onStart and onStop
 * the screen is subscribed to presenter events, so COLORS_CHANGED redraws the list. A row click
 * opens the dialog for that colour unless one is already open. Its dismiss listener passes a
 * chosen colour to the presenter's saveColor. The reset menu item restores every default through
 * the presenter.
 */
package com.lanvino.voip.ui.v2.settings.colorpicker;

import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.lanvino.common.customelements.colorpicker.BriaColor;
import com.lanvino.common.customelements.colorpicker.ColorPickerDialog;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

@Layout(R.layout.color_picker_screen_v2)
@Menu(R.menu.color_picker_screen_menu)
public class ColorPickerScreen extends AbstractScreen<ColorPickerPresenter> implements OnRecyclerItemClickListener
{
	public static final String TAG = ColorPickerScreen.class.getSimpleName();

	private ColorPickerListAdapter mAdapter;

	private ColorPickerDialog mPickerDialog;

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		RecyclerView list = (RecyclerView)mLayout.findViewById(R.id.color_picker_screen_list);
		list.setLayoutManager(new LinearLayoutManager(getActivity()));

		mAdapter = new ColorPickerListAdapter(list);
		// The adapter reads the presenter's list through this provider, so a refresh only needs
		// notifyDataChanged.
		mAdapter.setDataProvider(getPresenter().getDataProvider());
		mAdapter.setOnItemClickListener(this);
		list.setAdapter(mAdapter);
	}

	@Override
	public void onStart(Bundle bundle)
	{
		super.onStart(bundle);
		// Paired with unsubscribe in onStop, so events only arrive while the screen is started.
		getPresenter().subscribe(this);
	}

	@Override
	public void onPresenterEvent(@NonNull IPresenterEvent event)
	{
		if(ColorPickerPresenter.Events.COLORS_CHANGED == event.getType())
		{
			mAdapter.notifyDataChanged();
		}
	}


	@Override
	public void onStop(boolean finishing)
	{
		super.onStop(finishing);
		// Android posts the dismiss callback to run later, and by then mPickerDialog is null.
		// Closing the screen this way therefore saves nothing.
		getPresenter().unsubscribe();
		if (mPickerDialog != null)
		{
			mPickerDialog.dismiss();
			mPickerDialog = null;
		}
	}

	@Override
	@NonNull
	public Class<? extends ColorPickerPresenter> getPresenterClass()
	{
		return ColorPickerPresenter.class;
	}

	@Override
	public String getTitle()
	{
		return getActivity().getString(R.string.tSelectColors);
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem)
	{
		boolean handled;
		if(menuItem.getItemId() == R.id.miResetColors)
		{
			// The list refreshes through the presenter's settings observer, not directly from
			// here.
			getPresenter().resetColorsToDefaultValues();
			handled = true;
		}
		else
		{
			handled = super.onMenuItemClick(menuItem);
		}
		return handled;
	}

	@Override
	public void onItemClick(View item, int index)
	{
		if (mAdapter.getDataProvider() != null)
		{
			BriaColor color = mAdapter.getDataProvider().getItemAt(index);
			// Only one dialog at a time: clicks while one is open are ignored until it is
			// dismissed.
			if (mPickerDialog == null)
			{
				mPickerDialog = new ColorPickerDialog(getActivity(), getPresenter().getBrandDefaultColor(), getPresenter().getBrandTintColor(), color);
				mPickerDialog.show();
				mPickerDialog.setOnDismissListener(mOnDismissListener);
			}
		}
		else
		{
			debug("There is no data provider available at #onItemClick()");
		}
	}

	private DialogInterface.OnDismissListener mOnDismissListener = new DialogInterface.OnDismissListener()
	{
		@Override
		public void onDismiss(DialogInterface dialog)
		{
			// Saves only when the dialog reports that a colour was chosen; cancelling leaves
			// settings as they were.
			if (mPickerDialog != null && mPickerDialog.isColorChosen())
			{
				BriaColor changedColor = mPickerDialog.getColor();
				getPresenter().saveColor(changedColor);
			}

			if (mPickerDialog != null)
			{
				// Clearing the field lets the next row click open a new dialog.
				mPickerDialog = null;
			}
		}
	};
}
