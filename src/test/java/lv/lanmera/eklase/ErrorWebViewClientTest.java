/*
 * Tests the WebView client: where a followed link goes, which hosts count as the site or the
 * payment host, how a return from a remote sign-in reloads the page that was left, and which
 * screens page events and load errors show.
 */
package lv.lanmera.eklase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ErrorWebViewClientTest extends AppTest {

    private Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void linkRouting() {
        // Site links load in the WebView, and on a page other than the site root the script bridge
        // is removed until the root loads again.
        assertTrue(follow(SITE + "/Family/Diary"));
        assertEquals(SITE + "/Family/Diary", shadowWebView.getLastLoadedUrl());
        assertNull(shadowWebView.getJavascriptInterface("Android"));

        // HTTPS links to the payment host also stay in the WebView.
        assertTrue(follow("https://ib.swedbank.lv/pay"));
        assertEquals("https://ib.swedbank.lv/pay", shadowWebView.getLastLoadedUrl());

        // Any other host goes to an outside app through a VIEW intent that carries the URL.
        assertTrue(follow("https://other.lv/page"));
        Intent intent = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://other.lv/page", intent.getDataString());

        // The payment host over plain HTTP counts as outside, so it goes to an app and the WebView
        // keeps the HTTPS page.
        assertTrue(follow("http://ib.swedbank.lv/pay"));
        assertEquals("http://ib.swedbank.lv/pay", nextStartedActivity().getDataString());
        assertEquals("https://ib.swedbank.lv/pay", shadowWebView.getLastLoadedUrl());

        assertTrue(follow(SITE + "/"));
        assertNotNull(shadowWebView.getJavascriptInterface("Android"));
    }

    @Test
    public void linkWithNoAppShowsDialog() {
        // With activity checking on, no app resolves the VIEW intent, so the client shows a no-app
        // dialog instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        assertTrue(follow("https://other.lv/page"));

        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.TITLE_No_suitable_app_found), dialog.getTitle());
    }

    @Test
    public void siteIsItsDomainAndSubdomainsExceptWww() {
        // The bare domain and its subdomains count, www is excluded, a longer name that merely
        // ends in the same letters does not match, and text that is not a URL never counts.
        assertTrue(BrowserActivity.isEklaseUrl("https://example.lv/a"));
        assertTrue(BrowserActivity.isEklaseUrl(SITE + "/a"));
        assertFalse(BrowserActivity.isEklaseUrl("https://notexample.lv/a"));
        assertFalse(BrowserActivity.isEklaseUrl("https://www.example.lv/a"));
        assertFalse(BrowserActivity.isEklaseUrl("not a url"));
        // The payment host matches itself but not a longer name that ends in it.
        assertTrue(BrowserActivity.isTrustedUri(Uri.parse("https://ib.swedbank.lv")));
        assertFalse(BrowserActivity.isTrustedUri(Uri.parse("https://notswedbank.lv")));
    }

    @Test
    public void signInReturnLoadsThePageLeft() {
        // Following the remote-app URL from the diary saves the diary as the page to return to.
        shadowWebView.pushEntryToHistory(SITE + "/Family/Diary");
        follow(BrowserActivity.remoteAppUrl + "?app=bank");
        shadowWebView.pushEntryToHistory(BrowserActivity.remoteAppUrl + "?app=bank");

        // The next link counts as the return, even on another host, and reloads the saved page; a
        // return link on the site does the same.
        follow("https://other.lv/return?code=1");

        assertEquals(SITE + "/Family/Diary", shadowWebView.getLastLoadedUrl());

        follow(SITE + "/auth/return?code=2");
        assertEquals(SITE + "/Family/Diary", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void signInReturnFallsBackToStartOrAppUrl() {
        // With the client-authorization page current, a saved page outside the site or under the
        // sign-in URL is not used, and the start URL loads instead.
        for (String saved : new String[]{"https://other.lv/page", BrowserActivity.authUrl + "/login"}) {
            activity.getSharedPreferences("WebViewClient", Context.MODE_PRIVATE).edit()
                    .putString("LastUrlBeforeRemoteApp", saved).commit();
            shadowWebView.pushEntryToHistory(BrowserActivity.clientAuthorizationUrl);
            follow("https://other.lv/return?code=1");
            assertEquals(BrowserActivity.baseUrl, shadowWebView.getLastLoadedUrl());
        }

        // With no history at all, the return falls back to the home URL.
        webView.clearHistory();
        follow("https://other.lv/return?code=1");
        assertEquals(BrowserActivity.homeUrl, shadowWebView.getLastLoadedUrl());
    }

    private WebResourceError error(String description) {
        return new WebResourceError() {
            public int getErrorCode() { return -1; }
            public CharSequence getDescription() { return description; }
        };
    }

    @Test
    public void pageAndErrorDisplay() {
        // Page start shows the progress bar and page finish hides it; an outside page shows the
        // top bar, while a site page hides the top bar and shows the WebView.
        client.onPageStarted(webView, SITE, null);
        assertEquals(View.VISIBLE, visibility(R.id.progressbar));
        client.onPageCommitVisible(webView, "https://other.lv/x");
        assertEquals(View.VISIBLE, visibility(R.id.eklaseTopActionBar));
        client.onPageCommitVisible(webView, SITE + "/Family/Diary");
        assertEquals(View.GONE, visibility(R.id.eklaseTopActionBar));
        assertEquals(View.VISIBLE, visibility(R.id.eklase));
        client.onPageFinished(webView, SITE);
        assertEquals(View.GONE, visibility(R.id.progressbar));

        // An HTTP error on a site page shows the general error screen with the sad face and hides
        // the WebView.
        httpError(SITE + "/Family/Diary", 500);
        assertEquals(View.VISIBLE, visibility(R.id.otherErrorsLayout));
        assertEquals(View.VISIBLE, visibility(R.id.errorImageSadFace));
        assertEquals(View.GONE, visibility(R.id.errorImageDangerSign));
        assertEquals(View.GONE, visibility(R.id.eklase));

        // An HTTP error on an outside page shows the danger sign, prints the URL and shows the top
        // bar, and the WebView stays hidden even when that page becomes visible.
        httpError("https://other.lv/x", 503);
        assertEquals(View.GONE, visibility(R.id.errorImageSadFace));
        assertEquals(View.VISIBLE, visibility(R.id.errorImageDangerSign));
        assertEquals("https://other.lv/x", ((TextView) activity.findViewById(R.id.outsideErrorBody)).getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.eklaseTopActionBar));
        client.onPageCommitVisible(webView, "https://other.lv/x");
        assertEquals(View.GONE, visibility(R.id.eklase));
    }

    @Test
    public void receivedErrors() {
        // A generic failure on the start URL leaves the error screen only INVISIBLE and the
        // no-connection screen hidden.
        client.onReceivedError(webView, request(SITE), error("net::ERR_FAILED"));
        assertEquals(View.INVISIBLE, visibility(R.id.otherErrorsLayout));
        assertEquals(View.GONE, visibility(R.id.noConnectionErrorLayout));

        // A cache miss reloads the start URL instead of showing an error.
        client.onReceivedError(webView, request(SITE + "/a"), error("net::ERR_CACHE_MISS"));
        assertEquals(BrowserActivity.baseUrl, shadowWebView.getLastLoadedUrl());

        // A refused connection shows the sad-face error, and a disconnected error while offline
        // shows the no-connection screen.
        client.onReceivedError(webView, request(SITE + "/a"), error("net::ERR_CONNECTION_REFUSED"));
        assertEquals(View.VISIBLE, visibility(R.id.errorImageSadFace));

        setOnline(false);
        client.onReceivedError(webView, request(SITE), error("net::ERR_INTERNET_DISCONNECTED"));
        assertEquals(View.VISIBLE, visibility(R.id.noConnectionErrorLayout));
    }
}
