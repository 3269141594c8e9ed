/*
 * Binds participant rows in a RecyclerView. onNewViewHolderReady tints each newly inflated row
 * once, using brand colors read from settings. onUpdateNeeded then fills the row for its position
 * from the data provider. Each bind asks the ParticipantMatcher for details keyed by XMPP JID and
 * SIP number; while none exist it requests a lookup and shows the raw name with initials. A match
 * reaches onParticipantMatched, which finds the row, recomputes its initials and refreshes the
 * list so binding runs again. The per-position initials cache is cleared on every data change and
 * dropped, with the matcher listener, in onFragmentStop.
 */
package com.lanvino.common.uireusable.adapters;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.collaboration.utils.matcher.MatcherKey;
import com.lanvino.common.controller.collaboration.utils.matcher.OnParticipantMatchedListener;
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatch;
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatcher;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.BlinkImageView;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.ParticipantListItemData;
import com.lanvino.common.util.Log;

import java.util.Arrays;

public class ParticipantListAdapter
		extends AbstractRecyclerAdapter<ParticipantListItemData,
										ParticipantListAdapter.ParticipantViewHolder>
		implements OnParticipantMatchedListener {
	
	/**
	 * Alpha for capability icons the participant lacks.
	 */
	private static final float FADED_ALPHA = 0.2f;
	/**
	 * Alpha for the presenter icon when the participant is designated but not presenting; it is
	 * less faded than FADED_ALPHA.
	 */
	private static final float FADED_ALPHA_STRONGER = 0.4f;

	private static final String TAG = ParticipantListAdapter.class.getSimpleName();

	private OnPrivateChatClickListener mPrivateChatListener;
	
	/**
	 * Initials keyed by list position rather than by participant, so entries go stale when rows
	 * move; set to null by onFragmentStop and recreated lazily in onUpdateNeeded.
	 */
	private SparseArray<String> mInitialsCache = new SparseArray<>();

	private ParticipantMatcher mMatcher;
	
	public ParticipantListAdapter(RecyclerView container,
								  int itemLayout,
								  ISimpleDataProvider<ParticipantListItemData> dataProvider,
								  ParticipantMatcher matcher) {
		super(container, itemLayout);
		super.setDataProvider(dataProvider);

		// The matcher must be non-null here, because setListener is called on it directly;
		// registering routes its results to onParticipantMatched.
		mMatcher = matcher;
		mMatcher.setListener(this);
	}

	public void setOnPrivateChatClickListener(@Nullable OnPrivateChatClickListener listener) {
		mPrivateChatListener = listener;
	}
	
	@Override
	protected ParticipantViewHolder provideNewViewHolder(View inflatedView, int viewType) {
		ParticipantViewHolder holder = new ParticipantViewHolder(inflatedView);

		return holder;
	}

	@Override
	protected void onNewViewHolderReady(ParticipantViewHolder holder, int viewType) {
		Log.d(TAG, "Recoloring the item view");

		holder.avatar.setImageDrawable(Coloring.get().colorDrawable(holder.avatar.getDrawable(), Color.LTGRAY));
		holder.callCap.setImageDrawable(Coloring.get().colorDrawable(holder.callCap.getDrawable(), Color.DKGRAY));
		holder.videoCap.setImageDrawable(Coloring.get().colorDrawable(holder.videoCap.getDrawable(), Color.DKGRAY));
		holder.shareCap.setImageDrawable(Coloring.get().colorDrawable(holder.shareCap.getDrawable(), Color.DKGRAY));
		holder.chatCap.setImageDrawable(Coloring.get().colorDrawable(holder.chatCap.getDrawable(), Color.DKGRAY));

		holder.label.setAlpha(0.6f);

		// Brand tint and default colors are stored as setting strings and decoded into color ints.
		int tint = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandTint));
		int color = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault));

		final Drawable icon = holder.privateChat.getDrawable();
		// The private chat button gets a foreground that contrasts the tint against the default
		// color, over a background filled with the default color.
		Drawable fg = Coloring.get().createContrastStateDrawable(tint, color, true, icon);
		Drawable bg = Coloring.get().createBackgroundDrawable(0, color, color, true);

		holder.privateChat.setImageDrawable(fg);
		// View.setBackground exists only from API 16 (Jelly Bean); older platforms need the
		// deprecated setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			holder.privateChat.setBackground(bg);
		} else {
			holder.privateChat.setBackgroundDrawable(bg);
		}

		final Drawable manIcon = holder.presenter.getDrawable();
		Drawable tintedManIcon = Coloring.get().colorDrawable(manIcon, tint);
		holder.presenter.setImageDrawable(tintedManIcon);
	}
	
	@Override
	protected void onUpdateNeeded(ParticipantViewHolder holder, int position) {
		// Without a provider there is no item to read for this position.
		if (getDataProvider() == null) {
			Log.w(TAG, "Cannot update the participant list, provider is null");
			return;
		}
		
		Log.d(TAG, "Updating the item view");
		
		final ParticipantListItemData participant = getDataProvider().getItemAt(position);

		MatcherKey key = new MatcherKey();
		key.xmppJid = participant.xmppJid;
		key.sipNumber = participant.sipNumber;

		// A null result means this participant has not been matched yet.
		ParticipantMatch details = mMatcher.getMatchedInfo(key);

		// Request the participant details if needed
		if (details == null) {
			// The result arrives asynchronously through onParticipantMatched; until then, every
			// bind of this row issues the request again.
			mMatcher.loadParticipantInfo(key, participant.name);
		}

		// Apply the participant details if available
		final String displayName = (details == null) ? participant.name : details.displayName;
		Bitmap avatar = (details == null) ? null : details.photo;

		if (avatar == null) {
			// Resets any bitmap left from a recycled row before the placeholder circle is set.
			holder.avatar.setImageDrawable(null);
			holder.avatar.setImageResource(R.drawable.circle);

			// The cache is null after onFragmentStop; recreating it here lets binding continue
			// afterwards.
			if (mInitialsCache == null) {
				mInitialsCache = new SparseArray<>();
			}
			String initials = mInitialsCache.get(position);
			if (initials == null) {
				// Initials come from the provider's name, not from the matched display name.
				initials = getInitials(participant.name);
				mInitialsCache.put(position, initials);
			}

			holder.initials.setText(initials);
			holder.initials.setVisibility(View.VISIBLE);
		} else {
			holder.avatar.setImageBitmap(avatar);
			holder.initials.setVisibility(View.GONE);
		}

		// Private chat is offered only for matched participants that have a non-empty XMPP JID.
		if (details != null && !TextUtils.isEmpty(participant.xmppJid)) {
			holder.privateChat.setVisibility(View.VISIBLE);
			// The click handler captures the participant and position of this bind, which are
			// reported to the listener if one is set at click time.
			holder.privateChat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mPrivateChatListener != null) {
						mPrivateChatListener.onPrivateChatClick(v, participant.xmppJid, position);
					}
				}
			});
		} else {
			holder.privateChat.setVisibility(View.GONE);
			// Clears the handler so a recycled row cannot fire a click for a previous participant.
			holder.privateChat.setOnClickListener(null);
		}

		holder.callCap.setAlpha(participant.isCallCapable ? 1.0f : FADED_ALPHA);
		holder.videoCap.setAlpha(participant.isVideoCapable ? 1.0f : FADED_ALPHA);
		holder.shareCap.setAlpha(participant.isScreenShareCapable ? 1.0f : FADED_ALPHA);
		holder.chatCap.setAlpha(participant.isChatCapable ? 1.0f : FADED_ALPHA);

		holder.name.setText(displayName);

		// The presenter icon is shown at full alpha while presenting, at 0.4 when only designated,
		// and hidden otherwise.
		if (participant.isPresenting || participant.isDesignated) {
			holder.presenter.setVisibility(View.VISIBLE);
			if (participant.isPresenting) {
				holder.presenter.setAlpha(1.0f);
			} else {
				holder.presenter.setAlpha(FADED_ALPHA_STRONGER);
			}
		} else {
			holder.presenter.setVisibility(View.GONE);
		}

		// A null label hides the view; an empty string still shows it.
		if (participant.label == null) {
			holder.label.setVisibility(View.GONE);
		} else {
			holder.label.setText(participant.label);
			holder.label.setVisibility(View.VISIBLE);
		}
		
		if(participant.isRecording) {
			holder.recording.setVisibility(View.VISIBLE);
			holder.recording.startBlinking();
		} else {
			holder.recording.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks up all row views once by id, so binding only sets their contents.
	 */
	public class ParticipantViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {
			
		public TextView name;
		public TextView label;
		public TextView initials;
		public ImageView avatar;
		public ImageView callCap;
		public ImageView videoCap;
		public ImageView shareCap;
		public ImageView chatCap;
		public ImageView privateChat;
		public ImageView presenter;
		public BlinkImageView recording;
		
		protected ParticipantViewHolder(View itemView) {
			super(itemView);

			name = (TextView) itemView.findViewById(R.id.vccs_part_item_name);
			label = (TextView) itemView.findViewById(R.id.vccs_part_item_label);
			initials = (TextView) itemView.findViewById(R.id.vccs_part_item_initials);
			avatar = (ImageView) itemView.findViewById(R.id.vccs_part_item_avatar);
			callCap = (ImageView) itemView.findViewById(R.id.vccs_part_item_cap_call);
			videoCap = (ImageView) itemView.findViewById(R.id.vccs_part_item_cap_video);
			shareCap = (ImageView) itemView.findViewById(R.id.vccs_part_item_cap_share);
			chatCap = (ImageView) itemView.findViewById(R.id.vccs_part_item_cap_chat);
			privateChat = (ImageView) itemView.findViewById(R.id.vccs_part_item_private_im);
			presenter = (ImageView) itemView.findViewById(R.id.vccs_part_item_icon_presenter);
			recording = (BlinkImageView) itemView.findViewById(R.id.vccs_part_item_recording);
		}
		
		/**
		 * A null bitmap falls back to a gray oval drawn in code instead of a resource.
		 */
		public void setAvatar(Bitmap newAvatar) {
			if (newAvatar == null) {
				Drawable circle = new ShapeDrawable(new OvalShape());
				circle.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
				avatar.setImageDrawable(circle);
			} else {
				avatar.setImageBitmap(newAvatar);
			}
		} 
	}

	@Override
	public void notifyDataChanged() {
		// Positions may change with the data, so cached initials are discarded before the refresh.
		if (mInitialsCache != null) {
			mInitialsCache.clear();
		}

		super.notifyDataChanged();
	}

	@Override
	public void cleanup() {
		if (mInitialsCache != null) {
			mInitialsCache.clear();
		}

		super.cleanup();
	}

	/**
	 * After this the matcher no longer reports to this adapter, and the initials cache must be
	 * rebuilt on the next bind.
	 */
	public void onFragmentStop() {

		if (mInitialsCache != null) {
			mInitialsCache.clear();
			mInitialsCache = null;
		}

		if (mMatcher != null) {
			mMatcher.setListener(null);
		}
	}

	@Nullable
	private String getInitials(@Nullable String name) {
		if (name == null || name.trim().isEmpty()) {
			return "X";
		}

		final String[] arr = name.split("\\s");

		StringBuilder sb = new StringBuilder(2);
		if (ClientConfig.get().isDebugMode())
			Log.d(TAG, "Parsing name " + Arrays.toString(arr));

		for (int i = 0, len = Math.min(arr.length, 2); i < len; i++) {
			final String namePart = arr[i];
			if (namePart != null && !TextUtils.isEmpty(namePart)) {
				sb.append(namePart.charAt(0));
			}
		}

		return sb.toString();
	}

	@Override
	public void onParticipantMatched(@NonNull ParticipantMatch matched) {
		if (ClientConfig.get().isDebugMode())
			Log.d(TAG, "Matched: " + matched);

		int position = -1;

		if (getDataProvider() != null && getDataProvider().getItemsCount() > 0) {
			for (int i = 0; i < getDataProvider().getItemsCount(); i++) {
				final ParticipantListItemData iPart = getDataProvider().getItemAt(i);

				final boolean isSipEqual = (iPart.sipNumber != null) && iPart.sipNumber.equals(matched.key.sipNumber);
				final boolean isXmppEqual = (iPart.xmppJid != null) && iPart.xmppJid.equals(matched.key.xmppJid);
				final boolean isNameEqual = iPart.name.equals(matched.displayName);

				// Debug-only warning for rows that match by name alone, which can pick the wrong
				// participant when two share a name.
				if (ClientConfig.get().isDebugMode()
						&& isNameEqual
						&& (!isSipEqual && !isXmppEqual)) {
					Log.w(TAG, "Warning! This participant's name is matching, but SIP and XMPP are not!");
					Log.w(TAG, "Matched name: " + iPart.name + ", SIP: " + iPart.sipNumber + ", XMPP: " + iPart.xmppJid);
				}

				if (isSipEqual || isXmppEqual || isNameEqual) {
					position = i;
					break;
				}
			}
		}

		// -1 means no row matched, so no initials are stored.
		if (position != -1) {
			if (ClientConfig.get().isDebugMode())
				Log.d(TAG, "Updating initials with new display name for " + matched.displayName);
			String initials = getInitials(matched.displayName);
			mInitialsCache.put(position, initials);
		} else if (ClientConfig.get().isDebugMode()) {
			Log.d(TAG, "Participant not found! " + matched.displayName);
		}

		// Refreshes the whole list, so the new details are applied by onUpdateNeeded.
		if (getDataProvider() != null) {
			notifyDataChanged();
		}
	}

	/**
	 * Reports taps on a row's private chat button with that row's JID and position.
	 */
	public interface OnPrivateChatClickListener {
	
		void onPrivateChatClick(@NonNull View view,
								@NonNull String xmppJid,
								@IntRange(from = 0) int participantPositionInList);
		
	}
	
}
