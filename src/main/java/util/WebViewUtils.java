package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import lv.lanmera.eklase.EklaseApplication;

/**
 * WebView loading and the app version the WebView reports
 */
public class WebViewUtils {
    /**
     * Read once at class load, so EklaseApplication's instance must exist by then.
     */
    public static final String versionName = readVersionName();
    /** The build-type suffix shown after the version; this build has none. */
    public static final String versionSuffix = "";
    /**
     * Must stay after versionName, which static init fills first; version 1.0 gives EklaseApp/1.0.
     */
    public static final String userAgentSuffix = String.format("EklaseApp/%s", versionName);

    private static String readVersionName() {
        Context context = EklaseApplication.getInstance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            // Keeps class loading from failing if the version cannot be read.
            return "";
        }
    }

    public static void loadUrl(WebView webView, String url) {
        webView.loadUrl(url);
    }
}
