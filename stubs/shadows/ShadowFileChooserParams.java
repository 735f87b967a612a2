/*
 * Stand-in for the host, compiled with the tests only: Robolectric has no WebView provider, so
 * WebChromeClient.FileChooserParams.parseResult throws there. This shadow gives the result
 * intent's data for RESULT_OK and null otherwise.
 */
package shadows;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        return new Uri[]{data.getData()};
    }
}
