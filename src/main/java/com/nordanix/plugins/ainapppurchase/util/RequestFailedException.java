package com.nordanix.plugins.ainapppurchase.util;

/**
 * A store request that the store answered with a failure.
 */
public class RequestFailedException extends Exception {

	public RequestFailedException(String message) {
		super(message);
	}

	/**
	 * The lower-level failure is kept as the cause.
	 */
	public RequestFailedException(Throwable cause) {
		super(cause);
	}
}
