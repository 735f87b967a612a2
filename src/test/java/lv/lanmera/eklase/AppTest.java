/*
 * Base for the app's tests. Before each test it builds and starts the browser activity, then finds
 * its WebView and the client installed on that WebView. Its helpers feed that client link clicks
 * and HTTP errors, and switch the simulated network on or off.
 */
package lv.lanmera.eklase;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app as Robolectric starts it, with its WebView's own client.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Origin of the start page, which is this plus a slash; subclasses build their site URLs from
     * it.
     */
    static final String SITE = "https://my.example.lv";

    BrowserActivity activity;
    WebView webView;
    ShadowWebView shadowWebView;
    WebViewClient client;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        webView = activity.findViewById(R.id.eklase);
        shadowWebView = shadowOf(webView);
        client = shadowWebView.getWebViewClient();
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Changes the connected state of the shadowed active network, which is the state the app's
        // online check reads.
        shadowOf(cm.getActiveNetworkInfo()).setConnectionStatus(online);
    }

    boolean follow(String url) {
        boolean handled = client.shouldOverrideUrlLoading(webView, request(url));
        // Runs the work posted to the main thread, so that started activities, dialogs and loads
        // are in place when the caller asserts.
        ShadowLooper.idleMainLooper();
        return handled;
    }

    void httpError(String url, int status) {
        client.onReceivedHttpError(webView, request(url), new WebResourceResponse("text/html", "utf-8", status, "Error", null, null));
    }

    /**
     * A main-frame GET with a user gesture and no headers, as a top-level click produces.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
