/*
 * Response handler for async posts whose result is only logged under the library tag. Success logs
 * the body; failure logs the error and the body, and nothing is passed back to the library.
 */
package com.pribelix.android.library;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

class OlPostCallLogHandler extends AsyncHttpResponseHandler {

	final OlAndroidLibrary library;

	OlPostCallLogHandler(OlAndroidLibrary library){
		this.library = library;
	}

	@Override
    public void onSuccess(String content) {
		Log.i("OLAL-Lib", "OlAndroidLibrary: Async Http Post Call Response: " + content);
    }

	@Override
	public void onFailure( Throwable error, String content ) {
		Log.i("OLAL-Lib", "OlAndroidLibrary: Async Http Post Call Error: " + error + " : Content :" + content);
	}

}
