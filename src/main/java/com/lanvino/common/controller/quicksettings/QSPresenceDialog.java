/*
 * Full-screen dialog opened from the presence quick settings tile for choosing a presence status
 * and editing a status note. The constructor fills a RecyclerView from the presence controller's
 * data provider and records the current status, then setupUI wires the note field and the clear
 * and done buttons. Picking a list item only changes mActiveStatus unless FeaturePassivePresence
 * is on, in which case it publishes at once; otherwise the done button publishes and dismisses.
 * update reloads status and note from the controller so an open dialog follows changes made
 * elsewhere. A text watcher caps the note at 64 characters and toggles the clear button.
 */
package com.lanvino.common.controller.quicksettings;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uireusable.adapters.PresenceStatusAdapter;

@TargetApi(24)
public class QSPresenceDialog extends Dialog implements OnRecyclerItemClickListener,
        View.OnClickListener {
    /**
     * Kept for the toast shown from the text watcher.
     */
    private final Context mContext;
    private RecyclerView mList;
    private PresenceStatusAdapter mAdapter;
    private EditText mMessage;
    private LinearLayout mMessageDialog;
    private ImageView mClear;
    private ImageView mDone;
    private View dialogView;
    private Presence mPresence;
    private boolean mChangeStatusFeature;
    /**
     * Status selected in the dialog; it reaches the presence controller only when publishPresence
     * runs.
     */
    Presence.EPresenceStatus mActiveStatus;

    public QSPresenceDialog(Context context) {
        super(context, R.style.Theme_DefaultAppTheme_ScreenDialog_Fullscreen);

        mContext = context;

        // Must run before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with a null root ignores the layout's root parameters, which is why the window
        // size is set explicitly below.
        dialogView = inflater.inflate(R.layout.presence_chooser, null);
        setContentView(dialogView);

        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        mList = (RecyclerView) findViewById(R.id.presence_chooser_list);
        mList.setLayoutManager(new LinearLayoutManager(context));
        mAdapter = new PresenceStatusAdapter(mList);
        mAdapter.setOnItemClickListener(this);
        // List positions come from this provider, and onItemClick resolves the clicked index
        // through the same provider, so both must agree on order.
        mAdapter.setDataProvider(Controllers.get().presence.getPresenceDataProvider());
        mPresence = Controllers.get().presence.getPresence();
        mActiveStatus = mPresence.getStatus();
        mAdapter.setActiveStatus(mActiveStatus);
        mList.setAdapter(mAdapter);

        // Runs after mPresence is loaded, because setupUI reads its note.
        setupUI();
    }

    /**
     * Reloads mPresence from the controller, so it shows the controller's current presence.
     * setText here also runs the note length check.
     */
    public void update() {
        mPresence = Controllers.get().presence.getPresence();
        mActiveStatus = mPresence.getStatus();
        mAdapter.setActiveStatus(mActiveStatus);
        mMessage.setText(mPresence.getRealPresenceNote());
    }

    private void setupUI() {
        mClear = (ImageView) findViewById(R.id.presence_choser_presence_note_clear);
        mMessage = (EditText) findViewById(R.id.presence_choser_presence_note_message);
        mMessageDialog = (LinearLayout) findViewById(R.id.presence_choser_presence_note_container_big);
        mChangeStatusFeature = Controllers.get().settings.getBool(ESetting.FeatureDisableStatusChange);

        // changing status may be disabled for genband
        if (Controllers.get().settings.genbandEnabled()) {
            Account genbandAccount = Controllers.get().accounts.getPrimaryAccount();
            if (genbandAccount != null) {
                mChangeStatusFeature = !genbandAccount.
                        getBool(EAccSetting.GenbandAccDisableChangeMyStatus);
            }
        }

        // The note field and its container are both hidden when custom presence is not allowed,
        // for example when no IM account is active.
        mMessage.setVisibility(Controllers.get().quickSettings.isCustomPresenceAllowed() ? View.VISIBLE : View.GONE);
        mMessageDialog.setVisibility(
                Controllers.get().quickSettings.isCustomPresenceAllowed() ? View.VISIBLE : View.GONE);
        // The initial note is set before the watcher is added, so it is neither length-checked nor
        // used to toggle the clear button here.
        mMessage.setText(mPresence.getRealPresenceNote());
        mMessage.clearFocus();

        mMessage.addTextChangedListener(mCustomNoteTextWatcher);

        mDone = (ImageView) findViewById(R.id.presence_choser_done);
        mDone.setColorFilter(getContext().getColor(R.color.away_color));

        mDone.setOnClickListener(this);
        mClear.setOnClickListener(this);
    }

    /**
     * The note watcher is detached when a dismiss listener is set; from then on the length cap and
     * clear button visibility no longer react to typing.
     */
    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mMessage.removeTextChangedListener(mCustomNoteTextWatcher);
        super.setOnDismissListener(listener);
    }

    private final int MAX_CUSTOM_NOTE_SIZE = 64;
    private TextWatcher mCustomNoteTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence aText, int arg1, int arg2, int arg3) {
        }

        @Override
        public void beforeTextChanged(CharSequence aText, int arg1, int arg2, int arg3) {
        }

        @Override
        public void afterTextChanged(Editable aText) {
            // An empty note hides the clear button but keeps its layout space (INVISIBLE, not
            // GONE).
            if (aText.toString().isEmpty()) {
                mClear.setVisibility(View.INVISIBLE);
            } else {
                mClear.setVisibility(View.VISIBLE);
                if (aText.toString().length() > MAX_CUSTOM_NOTE_SIZE) {
                    Toast.makeText(mContext, R.string.tCustomStatusNoteMaxMeassage,
                            Toast.LENGTH_LONG).show();
                    // Pasting 70 characters keeps the first 64; this setText fires
                    // afterTextChanged again, which now sees 64 characters and stops, so there is
                    // no loop.
                    mMessage.setText(aText.subSequence(0, MAX_CUSTOM_NOTE_SIZE));
                    // Moves the cursor to the end of the truncated text.
                    mMessage.setSelection(MAX_CUSTOM_NOTE_SIZE);
                }
            }
        }
    };

    /**
     * Publishes the selected status and note.
     * Shows a toast if the presence could not be changed, otherwise saves it to settings.
     */
    private void publishPresence() {
        String messageNote = mMessage.getText().toString();

        // A new Presence carrying only the selected status and the typed note is published, not
        // the one read from the controller.
        mPresence = new Presence(null, null);
        mPresence.setStatus(mActiveStatus);
        mPresence.setPresenceNote(messageNote);
        IPresenceCtrlEvents presenceCtrl = Controllers.get().presence;
        presenceCtrl.updatePresence(mPresence, true); // publish

        // Checked after the update call, so the toast reflects whether this publish took effect;
        // only a successful change is saved to settings.
        if (!presenceCtrl.isPresenceChanged()) {
            Toast.makeText(getContext(), R.string.tPresenceCannotBeChanged, Toast.LENGTH_LONG)
                    .show();
        } else {
            presenceCtrl.savePresenceToSettings(mPresence);
        }
    }

    @Override
    public void onItemClick(View item, int index) {
        // The adapter index is mapped back to a status through the same data provider that filled
        // the list.
        mActiveStatus = Controllers.get().
                presence.getPresenceDataProvider().getItemAt(index);
        mAdapter.setActiveStatus(mActiveStatus);

        // The DND warning is shown only when at least one SIP or XMPP account is active.
        int accCount = Controllers.get().accounts.getNumberActiveAccounts(
                EAccountType.Sip, EAccountType.Xmpp);
        if ((mActiveStatus == Presence.EPresenceStatus.eDoNotDisturb) && (accCount > 0)) {
            Toast.makeText(getContext(), R.string.pr_message_dnd_warning, Toast.LENGTH_LONG).show();
        }

        // With passive presence every pick is published immediately; otherwise the choice waits
        // for the done button.
        if (Controllers.get().settings.getBool(ESetting.FeaturePassivePresence)) {
            publishPresence();
        }
    }

    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
        if (viewId == R.id.presence_choser_done) {
            // Publishes before dismissing so the dialog's state is still intact while the presence
            // is built.
            publishPresence();
            dismiss();

        } else if (viewId == R.id.presence_choser_presence_note_clear) {
            // Clearing the editable triggers the watcher, which hides the clear button.
            mMessage.getText().clear();
        }
    }

}
