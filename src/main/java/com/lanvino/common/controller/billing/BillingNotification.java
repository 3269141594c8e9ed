package com.lanvino.common.controller.billing;

/**
 * A message from the billing implementation for the user: its type, the store's response code
 * (-1 when there is none) and an optional custom message.
 */
public class BillingNotification {

	public enum ESeverity {
		Info,
		Warning,
		Error
	}

	public enum EBillingNotificationType {
		GoogleBillingNotSupported(ESeverity.Error),
		GoogleCouldNotRestoreTransactions(ESeverity.Warning),
		AmazonBillingNotSupported(ESeverity.Error);

		private final ESeverity mSeverity;

		EBillingNotificationType(ESeverity severity) {
			mSeverity = severity;
		}

		public ESeverity getSeverity() {
			return mSeverity;
		}
	}

	private final EBillingNotificationType mNotificationType;
	private final int mResponseCode;
	private final String mMessage;

	public BillingNotification(EBillingNotificationType notificationType, int responseCode, String message) {
		mNotificationType = notificationType;
		mResponseCode = responseCode;
		mMessage = message;
	}

	public EBillingNotificationType getNotificationType() {
		return mNotificationType;
	}

	public String getMessage() {
		return mMessage;
	}

	@Override
	public String toString() {
		return "BillingNotification[" + mNotificationType + ", " + mResponseCode + ", " + mMessage + "]";
	}
}
