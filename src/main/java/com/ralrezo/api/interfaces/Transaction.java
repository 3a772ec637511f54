/*
 * One request operation, run by execute, queried for its state and response body, and cancellable
 * through a flag.
 */
package com.ralrezo.api.interfaces;

import android.content.Context;

public interface Transaction {
	void execute();

	boolean isTerminated();

	boolean isExecuted();

	String getResponseBody();

	boolean isCancelled();

	void setCancelled(boolean cancelled);

	Context getContext();

	public enum Type {
		GET, CORE_GET, POST, CORE_POST
	}
}
