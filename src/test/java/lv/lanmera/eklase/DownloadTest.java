/*
 * Tests the download listener: a download the page starts is queued under its Content-Disposition
 * name with the page's cookie and announced in a dialog. Its id is kept in preferences so that a
 * notification click can remove it.
 */
package lv.lanmera.eklase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.webkit.CookieManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import prefs.SecurePrefs;

public class DownloadTest extends AppTest {
    private static final String FILE_URL = SITE + "/Family/Files/Get?id=1";

    private long startDownload() {
        // The cookie has to be set for the file URL before the download starts, so that it turns
        // up as the request's Cookie header.
        CookieManager.getInstance().setCookie(FILE_URL, "session=abc");
        shadowWebView.getDownloadListener().onDownloadStart(FILE_URL, "agent", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        // The listener keeps the queued id under Download_ID; 0 comes back when no id was kept.
        return SecurePrefs.get(activity).getLong("Download_ID", 0L);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void downloadIsQueuedWithCookieAndKept() {
        long id = startDownload();

        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));
        assertEquals("report.pdf", request.getTitle());
        assertTrue(request.getDestination().getPath().endsWith("/Download/report.pdf"));
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("report.pdf"));
    }

    @Test
    public void notificationClickRemovesTheKeptDownload() {
        long earlier = startDownload();
        // The second download replaces the kept id, so a notification click removes only the later
        // download and leaves the earlier one queued.
        long kept = startDownload();

        activity.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        ShadowLooper.idleMainLooper();

        assertNull(downloads().getRequest(kept));
        assertNotNull(downloads().getRequest(earlier));
    }
}
