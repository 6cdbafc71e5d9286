/*
 * Passes the HTTP client's success callback, with its status and body, and its failure callback,
 * with its error and body, to static handlers on OlAndroidLibrary along with the library.
 */
package com.pribelix.android.library;

import com.loopj.android.http.AsyncHttpResponseHandler;

class OlPostCallForwardHandler extends AsyncHttpResponseHandler {

	final OlAndroidLibrary library;

	OlPostCallForwardHandler(OlAndroidLibrary library){
		this.library = library;
	}

	@Override
	public void onSuccess(int statusCode, String content) {
		OlAndroidLibrary.handlePostSuccess(library, statusCode, content);
	}

	@Override
	public void onFailure( Throwable error, String content ) {
		OlAndroidLibrary.handlePostFailure(library, error, content);
	}

}
