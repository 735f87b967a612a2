/*
 * Tests the browser activity's own controls: the refresh buttons on the two error screens, the top
 * bar's back arrow and title, the back key in its different states, the connectivity receiver and
 * the page's file upload.
 */
package lv.lanmera.eklase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import shadows.ShadowFileChooserParams;

public class BrowserActivityTest extends AppTest {

    @Test
    public void errorAndTopBarButtons() {
        // A 503 on an outside page shows the outside error screen; its refresh reloads that page,
        // and the WebView shows again once the page becomes visible.
        shadowWebView.pushEntryToHistory("https://other.lv/x");
        httpError("https://other.lv/x", 503);
        activity.findViewById(R.id.outsideErrorRefreshButton).performClick();
        assertEquals("https://other.lv/x", shadowWebView.getLastLoadedUrl());
        client.onPageCommitVisible(webView, "https://other.lv/x");
        assertEquals(View.VISIBLE, visibility(R.id.eklase));

        // With a site page current, the inside refresh reloads that history entry and keeps the
        // WebView hidden.
        shadowWebView.pushEntryToHistory(SITE + "/Family/Diary");
        activity.findViewById(R.id.insideErrorRefreshButton).performClick();
        assertEquals(View.GONE, visibility(R.id.eklase));
        assertEquals(SITE + "/Family/Diary", shadowWebView.getLastLoadedUrl());

        // The top bar's back arrow and its title both lead to the family home page.
        activity.findViewById(R.id.webviewBack).performClick();
        assertEquals(BrowserActivity.familyHomeUrl, shadowWebView.getLastLoadedUrl());
        webView.loadUrl(SITE + "/Family/Diary");
        activity.findViewById(R.id.webviewTitleText).performClick();
        assertEquals(BrowserActivity.familyHomeUrl, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void backStepsBackWithinTheDiary() {
        shadowWebView.pushEntryToHistory(SITE + "/Family/Diary");
        shadowWebView.pushEntryToHistory(SITE + "/Family/Diary?week=2");

        // Inside the diary, back steps one entry back through the WebView history.
        activity.onBackPressed();

        assertEquals(SITE + "/Family/Diary", webView.getUrl());
    }

    @Test
    public void backFromBankPageOrInsideError() {
        shadowWebView.pushEntryToHistory(SITE + "/Family/Home");
        shadowWebView.pushEntryToHistory("https://ib.swedbank.lv/pay");
        // Back from a payment-host page does not walk its history: it loads the payment start page
        // and clears the history.
        activity.onBackPressed();
        assertEquals(BrowserActivity.paymentStartUrl, shadowWebView.getLastLoadedUrl());
        assertTrue(shadowWebView.wasClearHistoryCalled());

        shadowWebView.pushEntryToHistory(SITE + "/Family/Diary");
        // After an HTTP error on a site page, back reloads that page and the WebView stays hidden.
        httpError(SITE + "/Family/Diary", 500);
        activity.onBackPressed();
        assertEquals(SITE + "/Family/Diary", shadowWebView.getLastLoadedUrl());
        assertEquals(View.GONE, visibility(R.id.eklase));
    }

    @Test
    public void backWithNoHistoryClosesOnSecondPress() {
        // Offline, back with no history shows nothing; online, the first press only shows a toast
        // about closing.
        setOnline(false);
        activity.onBackPressed();
        assertEquals(0, ShadowToast.shownToastCount());
        setOnline(true);

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.TOAST_BACK_Button_Close), ShadowToast.getTextOfLatestToast());
        // After 3300 ms on the main looper the first press no longer counts, so the next press
        // does not finish and only the press right after it closes the app.
        ShadowLooper.idleMainLooper(3300, TimeUnit.MILLISECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(BrowserActivity.homeUrl, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void connectivityShowsAndHidesNoConnection() {
        setOnline(false);
        // A connectivity broadcast while offline shows the no-connection screen; the next one
        // while online hides it and reloads the page exactly once.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, visibility(R.id.noConnectionErrorLayout));

        setOnline(true);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, visibility(R.id.noConnectionErrorLayout));
        assertEquals(1, shadowWebView.getReloadInvocations());
    }

    /**
     * A minimal subclass of the abstract parameters, asking for one file of any type.
     */
    private static class Params extends WebChromeClient.FileChooserParams {
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[0]; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileUploadAnswersThePageOnce() {
        List<Uri[]> answers = new ArrayList<>();
        // Accepting the request returns true and starts a picker for a result with request code
        // 100.
        assertTrue(shadowWebView.getWebChromeClient().onShowFileChooser(webView, answers::add, new Params()));
        assertEquals(100, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        Uri file = Uri.parse("content://files/report.pdf");
        activity.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(file));
        // The same result delivered twice reaches the page only once, as a single array holding
        // the chosen file.
        activity.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(file));

        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{file}, answers.get(0));
    }

    @Test
    public void fileUploadWithNoFileManager() {
        // With activity checking on, no app resolves the picker intent, so the chooser declines
        // and a toast explains why.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        assertFalse(shadowWebView.getWebChromeClient().onShowFileChooser(webView, uris -> { }, new Params()));
        assertEquals(activity.getString(R.string.TOAST_Cant_Open_File_Manager), ShadowToast.getTextOfLatestToast());
    }
}
