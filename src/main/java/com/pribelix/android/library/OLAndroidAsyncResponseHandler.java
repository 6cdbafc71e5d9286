/*
 * Callback type for split-test replies; onSuccess receives only replies that parse into both
 * fields.
 */
package com.pribelix.android.library;

/**
 * Receives the reply of a split test posted by OlAndroidLibrary.splitTestNotification.
 */
public abstract class OLAndroidAsyncResponseHandler {

	public abstract void onSuccess(OLSplitTestReturnObject response);
}
