/*
 * Long-pressing an instant-message row opens an options dialog for incoming and outgoing messages,
 * and this object also receives the user's choice from that dialog. onItemLongClick stores the
 * selected item and the list index of each offered option. onClick compares the clicked index with
 * those indices, runs the matching action and then clears the selection. A long press must
 * therefore come before the click.
 */
package com.lanvino.common.uireusable.adapters.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Toast;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener;
import com.lanvino.common.uireusable.adapters.ImMessageListAdapter;
import com.lanvino.common.uireusable.datatypes.ImListItemData;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ImMessageListListener implements OnRecyclerItemLongClickListener, DialogInterface.OnClickListener
{
    /**
     * List indices of the Copy and Delete entries in the current dialog. The value -2 set by
     * resetPositions can never equal a dialog index, because those start at 0.
     */
    private int mCopyText, mDelete;
    private ImMessageListAdapter mAdapter;
    private Activity mActivity;
    private AlertDialog mOptionsDialog;
    private ImListItemData mSelectedIm;

    public ImMessageListListener( final Activity activity, final ImMessageListAdapter adapter )
    {
        mActivity = activity;
        mAdapter = adapter;
    }

    @Override
    public void onItemLongClick( final View item, final int position )
    {
        // Clears the indices left by an earlier long press, so a stale index cannot match a choice
        // in the new dialog.
        resetPositions();

        final List<String> listOfItems = new ArrayList<>();

        mSelectedIm = mAdapter.getDataProvider().getItemAt( position );

        // Other message types open no dialog, although mSelectedIm is still replaced with the
        // pressed item.
        if( mSelectedIm.msgType == InstantMessage.EInstantMessageType.Incoming || mSelectedIm.msgType == InstantMessage.EInstantMessageType.Outgoing )
        {
            listOfItems.add( LocalString.getStr( R.string.tCopy ) );
            // Each index is the list size right after its add, so Copy gets 0 and Delete gets 1.
            mCopyText = listOfItems.size() - 1;

            listOfItems.add( LocalString.getStr( R.string.tDelete ) );
            mDelete = listOfItems.size() - 1;

            final String[] items = listOfItems.toArray( new String[ listOfItems.size() ] );

            final AlertDialog.Builder builder = new AlertDialog.Builder( mActivity );
            builder.setItems( items, this );
            builder.setTitle( R.string.tSelectOption );
            mOptionsDialog = builder.create();

            mOptionsDialog.show();
        }
    }

    /**
     * Resets dialog position values so associated actions won't be available for the user.
     */
    private void resetPositions()
    {
        mDelete = -2;
        mCopyText = -2;
    }

    @Override
    public void onClick( final DialogInterface dialog, final int which )
    {
        if( which == mCopyText )
        {
            // When both the build check and the data-leakage policy check return true, choosing
            // Copy does nothing.
            boolean copyPasteProtectionEnabled = Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced();

            if( !copyPasteProtectionEnabled )
            {
                final String message = mSelectedIm.message;
                // Uses the text-only android.text.ClipboardManager, so the raw message string is
                // placed on the clipboard.
                final ClipboardManager clipboard = (ClipboardManager) Utils.getContext().getSystemService( Context.CLIPBOARD_SERVICE );

                clipboard.setText( message );
            }
        }
        else if( which == mDelete )
        {
            // The boolean returned by the controller decides which toast is shown.
            if( Controllers.get().im.deleteMessage( mSelectedIm.id ) )
            {
                Toast.makeText( mActivity, R.string.tMessageDeleted, Toast.LENGTH_SHORT ).show();
            }
            else
            {
                Toast.makeText( mActivity, R.string.tMessageNotDeleted, Toast.LENGTH_SHORT ).show();
            }
        }

        // Runs after every choice, so the next click needs a fresh long press first.
        mSelectedIm = null;
    }

    /**
     * Returns the last dialog built, or null if no incoming or outgoing message has been
     * long-pressed yet.
     */
    public AlertDialog getOptionsDialog()
    {
        return mOptionsDialog;
    }
}
