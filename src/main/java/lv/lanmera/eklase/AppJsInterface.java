/*
 * Bridges page JavaScript to the app under the name "Android". It returns the app's home URL,
 * passes a URL list to ExcludedHosts.save, and saves a login and password to the "jsinterface"
 * preferences file and reads them back. The URL is captured at construction, while the auth
 * methods read or write preferences on each call, so every instance sees the same saved data.
 */
package lv.lanmera.eklase;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import util.ExcludedHosts;

import java.util.Objects;

/**
 * JavaScript interface exposed to e-Klase pages as "Android"
 */
public class AppJsInterface
{
    /**
     * Copied from BrowserActivity.homeUrl when the object is built, so a later change to that
     * static value is not seen by this instance.
     */
    private final String appUrl;

    public AppJsInterface()
    {
        this.appUrl = BrowserActivity.homeUrl;
    }

    @SuppressWarnings("WeakerAccess")
    @JavascriptInterface
    public String GetAppUrl()
    {
        return this.appUrl;
    }

    @JavascriptInterface
    public void MAES(String[] urls_array)
    {
        ExcludedHosts.save(urls_array);
    }

    @JavascriptInterface
    public void SaveAuthData(String login, String password)
    {
        SharedPreferences sp = EklaseApplication.getInstance()
            .getSharedPreferences("jsinterface", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putString("login", login);
        e.putString("pswd",  password);
        // apply writes to disk asynchronously, but a GetAuthData call straight after still sees
        // the new values through the in-memory preferences.
        e.apply();
    }

    @JavascriptInterface
    public String GetAuthData()
    {
        SharedPreferences sp = EklaseApplication.getInstance().getApplicationContext().getSharedPreferences
            (
                "jsinterface",  Context.MODE_PRIVATE
            );
        String login = sp.getString("login", "");
        String pswd  = sp.getString("pswd","");
        Objects.requireNonNull(login);
        if (login.length() > 0)
        {
            Objects.requireNonNull(pswd);
            if (pswd.length() > 0)
            {
                // Example: login "user1" and password "x1" give "user1#updelim#x1".
                return login + "#updelim#" + pswd;
            }
        }
        // Reached when either value is missing or empty, so the page gets either the whole pair or
        // an empty string, never half of it.
        return "";
    }

    @JavascriptInterface
    public String GetRememberMe()
    {
        SharedPreferences sp = EklaseApplication.getInstance().getApplicationContext().getSharedPreferences
            (
                "jsinterface", Context.MODE_PRIVATE
            );
        // No method in this class writes "rememberMe"; a missing key yields the text "null", which
        // differs from a stored "false".
        if (!sp.contains("rememberMe"))
        {
            return "null";
        }
        return sp.getString("rememberMe", "false");
    }
}
