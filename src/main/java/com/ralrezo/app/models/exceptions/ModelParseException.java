/*
 * Checked exception that keeps a message and the underlying parser failure as its cause.
 */
package com.ralrezo.app.models.exceptions;

/**
 * Thrown when a model cannot be read from the backend's JSON; the cause is the parser's error.
 */
public class ModelParseException extends Exception {

	public ModelParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
