/*
 * Callback pair for an operation's outcome, each receiving an untyped result.
 */
package com.evsalix.rest;

public interface RestClientResultListener {

	public void onSuccess(Object result);

	public void onError(Object result);

}
