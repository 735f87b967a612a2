/*
 * Tests the script bridge the page reaches under the name Android: the app URL it reports, the
 * hosts it can exclude from the site, and the saved sign-in data.
 */
package lv.lanmera.eklase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppJsInterfaceTest extends AppTest {
    @Test
    public void pageBridge() {
        AppJsInterface bridge = (AppJsInterface) shadowWebView.getJavascriptInterface("Android");

        assertEquals(BrowserActivity.homeUrl, bridge.GetAppUrl());

        assertTrue(BrowserActivity.isEklaseUrl("https://forum.example.lv/a"));
        // Once the page excludes a host, links to it stop counting as the site, while other hosts
        // under the domain still count.
        bridge.MAES(new String[]{"forum.example.lv"});
        assertFalse(BrowserActivity.isEklaseUrl("https://forum.example.lv/a"));
        assertTrue(BrowserActivity.isEklaseUrl(SITE + "/a"));

        assertEquals("null", bridge.GetRememberMe());
        bridge.SaveAuthData("user", "secret");
        assertEquals("user#updelim#secret", bridge.GetAuthData());
    }

    @Test
    public void authDataNeedsBothParts() {
        AppJsInterface bridge = (AppJsInterface) shadowWebView.getJavascriptInterface("Android");

        // A save with an empty name or an empty password leaves nothing to read, so the read gives
        // an empty string.
        bridge.SaveAuthData("user", "");
        assertEquals("", bridge.GetAuthData());
        bridge.SaveAuthData("", "secret");
        assertEquals("", bridge.GetAuthData());
    }
}
