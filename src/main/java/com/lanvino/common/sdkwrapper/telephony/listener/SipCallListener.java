/*
 * Routes SDK conversation callbacks through one dispatch routine. Each overridden event method
 * wraps its call in a Delivery and hands it to deliver, which applies the same global, filtered,
 * default order to every event type. Registration may run while events are being dispatched: the
 * global and default slots are volatile single references, and feature entries live in a
 * copy-on-write list, so a dispatch in progress walks a fixed snapshot. Adding a handler again
 * replaces its earlier entry and moves it to the end of the order.
 */
package com.lanvino.common.sdkwrapper.telephony.listener;

import com.lanvino.common.sdkwrapper.telephony.filter.SipCallEventFilter;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The conversation handler registered with the SDK for one account. It passes every conversation
 * event on: first to the global listener; then to each feature listener whose filter accepts the
 * conversation; only when no feature listener took the event, to the default listener. Feature
 * handlers extend this class too and override the events they handle.
 */
public class SipCallListener extends SipConversationHandler.SipConversationHandlerAdapter {

	/**
	 * Carries one event call as an object, so deliver can run the same routing for all twelve
	 * event types without knowing which SDK method is being forwarded.
	 */
	private interface Delivery {
		void to(SipConversationHandler handler);
	}

	/**
	 * Pairs a feature handler with its filter; a null filter makes the handler receive every
	 * conversation's events.
	 */
	private static class FilteredListener {
		final SipConversationHandler handler;
		final SipCallEventFilter filter;

		FilteredListener(SipConversationHandler handler, SipCallEventFilter filter) {
			this.handler = handler;
			this.filter = filter;
		}
	}

	/**
	 * Volatile so a handler set or cleared on another thread is seen by the next dispatch; deliver
	 * reads each slot once into a local.
	 */
	private volatile SipConversationHandler mDefaultListener;
	private volatile SipConversationHandler mGlobalListener;
	/**
	 * Copy-on-write: iteration in deliver and removeConversationListener sees a snapshot, so
	 * adding or removing during a dispatch neither throws nor affects that dispatch.
	 */
	private final List<FilteredListener> mListeners = new CopyOnWriteArrayList<FilteredListener>();

	public void addDefaultConversationListener(SipConversationHandler handler) {
		mDefaultListener = handler;
	}

	public void removeDefaultConversationListener() {
		mDefaultListener = null;
	}

	public void addGlobalConversationListener(SipConversationHandler handler) {
		mGlobalListener = handler;
	}

	public void removeGlobalConversationListener() {
		mGlobalListener = null;
	}

	/**
	 * Removing first keeps one entry per handler, so a handler re-registered with a new filter is
	 * not called twice for the same event.
	 */
	public void addConversationListener(SipConversationHandler handler, SipCallEventFilter filter) {
		removeConversationListener(handler);
		mListeners.add(new FilteredListener(handler, filter));
	}

	/**
	 * Matches by identity, not equals; removing inside the loop is allowed because the iterator
	 * runs over a snapshot of the list.
	 */
	public void removeConversationListener(SipConversationHandler handler) {
		for (FilteredListener listener : mListeners) {
			if (listener.handler == handler) {
				mListeners.remove(listener);
			}
		}
	}

	/**
	 * For example, with handler A registered under OutgoingCallFilter(5) and a default listener
	 * set, an event for handle 5 reaches the global listener and A only, while an event for handle
	 * 7 reaches the global listener and the default one.
	 */
	private void deliver(SipConversation conversation, Delivery delivery) {
		// Read into a local so a concurrent removeGlobalConversationListener cannot null the field
		// between the check and the call.
		SipConversationHandler global = mGlobalListener;
		if (global != null) {
			delivery.to(global);
		}
		// Set when any filter accepts, even if that handler ignores the event; the default
		// listener then gets nothing.
		boolean taken = false;
		for (FilteredListener listener : mListeners) {
			if (listener.filter == null || listener.filter.accept(conversation)) {
				taken = true;
				delivery.to(listener.handler);
			}
		}
		SipConversationHandler defaultListener = mDefaultListener;
		if (!taken && defaultListener != null) {
			delivery.to(defaultListener);
		}
	}

	/**
	 * Every override below follows one pattern: capture the arguments in a Delivery that calls the
	 * same method on the target, then let deliver choose the targets.
	 */
	@Override
	public void onAudioDeviceLevelChange(final SipConversation conversation, final Conversation.ConversationEvents.ConversationAudioDeviceLevelChangeEvent event) {
		deliver(conversation, new Delivery() {
			public void to(SipConversationHandler h) { h.onAudioDeviceLevelChange(conversation, event); }
		});
	}

	@Override
	public void onConversationAdornmentEvent(final SipConversation conversation, final Conversation.ConversationEvents.ConversationAdornmentEvent event) {
		deliver(conversation, new Delivery() {
			public void to(SipConversationHandler h) { h.onConversationAdornmentEvent(conversation, event); }
		});
	}

	@Override
	public void onConversationEndedEvent(final SipConversation conversation, final Conversation.ConversationEvents.ConversationEndedEvent event) {
		deliver(conversation, new Delivery() {
			public void to(SipConversationHandler h) { h.onConversationEndedEvent(conversation, event); }
		});
	}

	@Override
	public void onConversationMediaChangeRequestEvent(final SipConversation conversation, final Conversation.ConversationEvents.ConversationMediaChangeRequestEvent event) {
		deliver(conversation, new Delivery() {
			public void to(SipConversationHandler h) { h.onConversationMediaChangeRequestEvent(conversation, event); }
		});
	}

	@Override
	public void onConversationMediaChangedEvent(final SipConversation conversation, final Conversation.ConversationEvents.ConversationMediaChangedEvent event) {
		deliver(conversation, new Delivery() {
			public void to(SipConversationHandler h) { h.onConversationMediaChangedEvent(conversation, event); }
		});
	}

	@Override
	public void onConversationStateChangeRequestEvent(final SipConversation conversation, final Conversation.ConversationEvents.ConversationStateChangeRequestEvent event) {
		deliver(conversation, new Delivery() {
			public void to(SipConversationHandler h) { h.onConversationStateChangeRequestEvent(conversation, event); }
		});
	}

	@Override
	public void onConversationStateChangedEvent(final SipConversation conversation, final Conversation.ConversationEvents.ConversationStateChangedEvent event) {
		deliver(conversation, new Delivery() {
			public void to(SipConversationHandler h) { h.onConversationStateChangedEvent(conversation, event); }
		});
	}

	@Override
	public void onConversationStatisticsUpdatedEvent(final SipConversation conversation, final Conversation.ConversationEvents.ConversationStatisticsUpdatedEvent event) {
		deliver(conversation, new Delivery() {
			public void to(SipConversationHandler h) { h.onConversationStatisticsUpdatedEvent(conversation, event); }
		});
	}

	@Override
	public void onHangupRequestEvent(final SipConversation conversation, final Conversation.ConversationEvents.HangupRequestEvent event) {
		deliver(conversation, new Delivery() {
			public void to(SipConversationHandler h) { h.onHangupRequestEvent(conversation, event); }
		});
	}

	@Override
	public void onNewConversationEvent(final SipConversation conversation, final Conversation.ConversationEvents.NewConversationEvent event) {
		deliver(conversation, new Delivery() {
			public void to(SipConversationHandler h) { h.onNewConversationEvent(conversation, event); }
		});
	}

	@Override
	public void onRedirectRequestEvent(final SipConversation conversation, final Conversation.ConversationEvents.RedirectRequestEvent event) {
		deliver(conversation, new Delivery() {
			public void to(SipConversationHandler h) { h.onRedirectRequestEvent(conversation, event); }
		});
	}

	@Override
	public void onTransferProgressEvent(final SipConversation conversation, final Conversation.ConversationEvents.TransferProgressEvent event) {
		deliver(conversation, new Delivery() {
			public void to(SipConversationHandler h) { h.onTransferProgressEvent(conversation, event); }
		});
	}

	@Override
	public void onTransferRequestEvent(final SipConversation conversation, final Conversation.ConversationEvents.TransferRequestEvent event) {
		deliver(conversation, new Delivery() {
			public void to(SipConversationHandler h) { h.onTransferRequestEvent(conversation, event); }
		});
	}
}
