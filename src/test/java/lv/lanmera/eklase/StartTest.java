package lv.lanmera.eklase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTheSiteWithTheBridge() {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.eklase);

        assertEquals(View.GONE, activity.findViewById(R.id.eklaseTopActionBar).getVisibility());
        assertEquals(BrowserActivity.baseUrl, shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://my.example.lv/", BrowserActivity.baseUrl);
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof AppJsInterface);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" EklaseApp/1.0"));
        assertTrue(shadowOf(webView).getDownloadListener() instanceof DownloadStarter);
    }
}
