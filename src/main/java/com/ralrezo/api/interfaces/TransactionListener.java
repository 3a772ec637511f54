/*
 * Callbacks that report a Transaction's outcome: success, failure or cancellation, an expired
 * session, or null content.
 */
package com.ralrezo.api.interfaces;

public interface TransactionListener {
	void onTransactionSuccessful(Transaction transaction);

	void onTransactionUnsuccessfulOrCancelled(Transaction transaction);

	void onSessionExpired(Transaction transaction);

	void onContentNull(Transaction transaction);
}
