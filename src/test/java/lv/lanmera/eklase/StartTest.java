/*
 * Tests the state right after start: the top bar is hidden, the start URL is loaded, JavaScript is
 * on, and the bridge and download listener are installed.
 */
package lv.lanmera.eklase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void startShowsTheSiteWithTheBridge() {
        assertEquals(View.GONE, visibility(R.id.eklaseTopActionBar));
        assertEquals("https://my.example.lv/", BrowserActivity.baseUrl);
        assertEquals(BrowserActivity.baseUrl, shadowWebView.getLastLoadedUrl());
        assertTrue(shadowWebView.getJavascriptInterface("Android") instanceof AppJsInterface);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The app tag and the version name are added to the user agent after a space.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" EklaseApp/1.0"));
        assertTrue(shadowWebView.getDownloadListener() instanceof DownloadStarter);
    }
}
