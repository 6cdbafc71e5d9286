/*
 * Stand-in for the WebView renderer: Robolectric draws no page and reports no progress. This
 * shadow of WebView reports a finished load (progress 100) to the WebChromeClient after each
 * loadDataWithBaseURL, as the renderer does once the page has loaded.
 */
package stubs;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowRenderingWebView extends ShadowWebView {

    @RealObject
    WebView webView;

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        WebChromeClient client = getWebChromeClient();
        if (client != null) {
            client.onProgressChanged(webView, 100);
        }
    }
}
