/*
 * Controls what the WebView screen shows and where each link opens. Page start shows the progress
 * bar, and commit shows the page and sets the top bar by whether the URL belongs to e-Klase.
 * Finish hides the bar and flushes cookies. Error callbacks set hasError and replace the page with
 * either the inside error block (e-Klase URLs) or the outside error block (other URLs) of
 * otherErrorsLayout. shouldOverrideUrlLoading routes each link: non-e-Klase http goes to an
 * external app, and an authorization return carrying a code goes to a saved URL. The "Android"
 * interface is re-attached only on home URLs, and trusted or e-Klase links load in the view.
 * Callers use prepareReload before reloading and clearErrorFlag to reset error state.
 */
package lv.lanmera.eklase;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import util.NetworkUtils;
import util.WebViewUtils;

import java.util.Objects;

/**
 * WebViewClient that shows the error layouts and decides which links open in the app
 */
public class ErrorWebViewClient extends WebViewClient
{
    private static final String LOG_TAG = ErrorWebViewClient.class.getSimpleName();

    private final LinearLayout rootLayout;
    private final RelativeLayout topActionBar;
    private final ProgressBar progressBar;
    private final LinearLayout noConnectionLayout;
    private final LinearLayout otherErrorsLayout;
    /**
     * reloading is set by prepareReload and cleared by showPageContent; hasError is set by the
     * error callbacks and cleared only by clearErrorFlag. Together they decide whether a committed
     * page may replace the error layout.
     */
    private boolean reloading = false;
    private boolean hasError = false;


    /**
     * All views are looked up once from rootLayout. Later code null-checks the progress bar and
     * the error layouts in some places but uses topActionBar directly, so the layout must contain
     * it.
     */
    public ErrorWebViewClient(LinearLayout rootLayout)
    {
        topActionBar = rootLayout.findViewById(R.id.eklaseTopActionBar);
        this.rootLayout = rootLayout;
        noConnectionLayout = rootLayout.findViewById(R.id.noConnectionErrorLayout);
        otherErrorsLayout = rootLayout.findViewById(R.id.otherErrorsLayout);
        progressBar = rootLayout.findViewById(R.id.progressbar);
    }
    /**
     * Returns the URL stored by saveLastUrlBeforeRemoteApp, or an empty string when none was
     * stored.
     */
    private String getLastUrl()
    {
        SharedPreferences sp = EklaseApplication.getInstance().getSharedPreferences
                (
                        "WebViewClient",  Context.MODE_PRIVATE
                );
        return sp.getString("LastUrlBeforeRemoteApp", "");
    }
    /**
     * Acts only on URLs with a "code" query parameter. If the current page is the client
     * authorization page, the profile selection page or a remote app page, it loads the saved
     * pre-remote-app URL. When history is unusable it loads homeUrl. Returns true when it started
     * a load, false to let the caller route the URL normally.
     */
    private boolean handleAuthReturn(WebView view, Uri uri)
    {
        if (uri.isHierarchical() && uri.getQueryParameter("code") != null)
        {
            WebBackForwardList history = null;
            try
            {
                // A NullPointerException here is treated as having no history, which leads to the
                // homeUrl branch.
                history = view.copyBackForwardList();
            } catch (java.lang.NullPointerException npex)
            {
                // no action
            }
            if (history != null && history.getSize() > 0 && history.getCurrentIndex() >= 0
                    && history.getItemAtIndex(history.getCurrentIndex()) != null)
            {
                WebHistoryItem hci = history.getItemAtIndex(history.getCurrentIndex());
                // The URL of the current history entry, the page being left, is lowercased before
                // startsWith. So the BrowserActivity prefixes match only if they are lowercase
                // themselves.
                Boolean openDef    = hci.getUrl().toLowerCase().startsWith(BrowserActivity.clientAuthorizationUrl);
                Boolean selectProf = hci.getUrl().equalsIgnoreCase(BrowserActivity.selectUserProfileUrl);
                Boolean remoteApp  = hci.getUrl().toLowerCase().startsWith(BrowserActivity.remoteAppUrl);
                if (openDef || selectProf || remoteApp)
                {
                    // use lastUrlBeforeRemoteApp
                    String lastUrl = getLastUrl();
                    if (lastUrl.isEmpty())
                    {
                        // No saved URL: false lets shouldOverrideUrlLoading route the code URL
                        // itself.
                        return false;
                    }
                    // A saved URL outside e-Klase, or one under authUrl, is replaced by baseUrl.
                    // The return therefore never lands on an external site or back on the auth
                    // page.
                    if (!BrowserActivity.isEklaseUrl(lastUrl) || lastUrl.toLowerCase().startsWith(BrowserActivity.authUrl))
                    {
                        lastUrl = BrowserActivity.baseUrl;
                    }
                    WebViewUtils.loadUrl(view, lastUrl);
                    return true;
                }
            }
            else
            {
                // no usable history, open the app url
                WebViewUtils.loadUrl(view, BrowserActivity.homeUrl);
                return true;
            }
        }
        return false;
    }
    /**
     * When the target starts with remoteAppUrl, records the URL of the page being left so
     * handleAuthReturn can come back to it. commit is synchronous, so the value is stored before
     * the remote page loads.
     */
    @SuppressLint("ApplySharedPref")
    private void saveLastUrlBeforeRemoteApp(WebView view, Uri uri)
    {
        if (!uri.toString().toLowerCase().startsWith(BrowserActivity.remoteAppUrl))
        {
            return;
        }
        SharedPreferences sp = EklaseApplication.getInstance().getSharedPreferences
                (
                        "WebViewClient", Context.MODE_PRIVATE
                );
        SharedPreferences.Editor e = sp.edit();
        e.putString("LastUrlBeforeRemoteApp", view.getUrl());
        e.commit();
    }
    /**
     * Hides the error container and the inside-error views; the outside-error text is left as it
     * was.
     */
    private void hideInsideError()
    {
        if (otherErrorsLayout == null)
        {
            return;
        }

        otherErrorsLayout.setVisibility(View.INVISIBLE);
        setInsideErrorVisibility(View.GONE);
    }
    private void hideAllErrors()
    {
        hideInsideError();
        hideOutsideError();
    }
    /**
     * Also empties the URL text that showOutsideError put into the body.
     */
    private void hideOutsideError()
    {
        if (otherErrorsLayout == null)
        {
            return;
        }
        otherErrorsLayout.setVisibility(View.INVISIBLE);
        TextView textView = otherErrorsLayout.findViewById(R.id.outsideErrorBody);
        textView.setText("");
        setOutsideErrorVisibility(View.GONE);
    }
    public static Boolean isHomeUrl(String url)
    {
        // home page, its login redirect, the start page or a local file
        return  url.equalsIgnoreCase(BrowserActivity.homeUrl) ||
                url.equalsIgnoreCase(BrowserActivity.homeUrl + "/") ||
                url.startsWith(BrowserActivity.homeUrl + "/?ReturnUrl=") ||
                url.equalsIgnoreCase(BrowserActivity.baseUrl) ||
                url.startsWith(EklaseApplication.getInstance().getString(R.string.fileUri));
    }
    /**
     * True only when the URL has a host equal to startupHost, ignoring case. An empty string
     * returns false, but a non-empty URL with no host makes requireNonNull throw, so callers must
     * pass URLs with a host.
     */
    private boolean isEklaseHost(String url)
    {
        if(url.isEmpty())
        {
            return false;
        }

        Uri uri = Uri.parse(url);
        if(uri != null && !Objects.requireNonNull(uri.getHost()).isEmpty() &&
                uri.getHost().equalsIgnoreCase(BrowserActivity.startupHost))
        {
            return true;
        }
        return false;
    }
    /**
     * Runs when a page is committed. The web view replaces the error container only if a reload
     * was prepared or no error has been recorded, so a failed page does not cover its error block.
     * The top bar shows only for non-e-Klase URLs.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void showPageContent(WebView view, String url)
    {
        if (reloading || !hasError)
        {
            otherErrorsLayout.setVisibility(View.INVISIBLE);
            view.setVisibility(View.VISIBLE);
        }

        if (BrowserActivity.isEklaseUrl(url))
        {
            topActionBar.setVisibility(View.GONE);
        }
        else
        {
            topActionBar.setVisibility(View.VISIBLE);
        }
        view.getSettings().setJavaScriptEnabled(true);
        // Clearing reloading here means only the first commit after prepareReload can override
        // hasError.
        reloading = false;
    }
    /**
     * The outside block is hidden first so only one error style shows, and the eklase view is
     * hidden under it.
     */
    private void showInsideError()
    {
        setOutsideErrorVisibility(View.GONE);
        otherErrorsLayout.setVisibility(View.VISIBLE);
        setInsideErrorVisibility(View.VISIBLE);
        rootLayout.findViewById(R.id.eklase).setVisibility(View.GONE);
    }
    /**
     * e-Klase URLs get the inside error without the top bar; other URLs get the outside error with
     * the URL text and the top bar.
     */
    private void showErrorFor(String url)
    {
        if (BrowserActivity.isEklaseUrl(url))
        {
            hideTopBar();
            showInsideError();
        }
        else
        {
            showTopBar();
            showOutsideError(url);
        }
    }
    private void showOutsideError(String url)
    {
        setInsideErrorVisibility(View.GONE);
        otherErrorsLayout.setVisibility(View.VISIBLE);
        setOutsideErrorVisibility(View.VISIBLE);

        TextView textView = otherErrorsLayout.findViewById(R.id.outsideErrorBody);
        textView.setText(url);

        rootLayout.findViewById(R.id.eklase).setVisibility(View.GONE);
    }
    private void showTopBar()
    {
        topActionBar.setVisibility(View.VISIBLE);
    }
    private void setInsideErrorVisibility(int visibility)
    {
        if (otherErrorsLayout == null)
        {
            return;
        }
        otherErrorsLayout.findViewById(R.id.errorImageSadFace).setVisibility(visibility);
        otherErrorsLayout.findViewById(R.id.insideErrorHeader).setVisibility(visibility);
        otherErrorsLayout.findViewById(R.id.insideErrorRefreshButton).setVisibility(visibility);
    }
    /**
     * The outside block has four views, including the body that shows the failed URL; a null
     * container makes this a no-op.
     */
    private void setOutsideErrorVisibility(int visibility)
    {
        if (otherErrorsLayout == null)
        {
            return;
        }
        otherErrorsLayout.findViewById(R.id.errorImageDangerSign).setVisibility(visibility);
        otherErrorsLayout.findViewById(R.id.outsideErrorHeader).setVisibility(visibility);
        otherErrorsLayout.findViewById(R.id.outsideErrorBody).setVisibility(visibility);
        otherErrorsLayout.findViewById(R.id.outsideErrorRefreshButton).setVisibility(visibility);
    }

    /**
     * Call before reloading after an error. Setting reloading lets the next committed page show
     * even while hasError is still true. All error views and the top bar stay hidden until then.
     */
    public void prepareReload()
    {
        reloading = true;
        hideAllErrors();
        hideTopBar();
    }
    public void hideTopBar()
    {
        topActionBar.setVisibility(View.GONE);
    }

    /**
     * Page content is revealed at commit time, so the view appears as soon as the new page is
     * drawn.
     */
    @Override
    public void onPageCommitVisible(WebView view, String url)
    {
        super.onPageFinished(view, url);
        showPageContent(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);

        if (progressBar != null) { progressBar.setVisibility(View.GONE); }

        // Writes in-memory cookies to storage after every page, so they outlast the process.
        CookieManager.getInstance().flush();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        super.onPageStarted(view, url, favicon);

        // While an error is displayed, the view stays hidden during the new load; showPageContent
        // decides later whether to reveal it.
        if (otherErrorsLayout.getVisibility() == View.VISIBLE)
        {
            view.setVisibility(View.GONE);
        }

        // The bar restarts only when hidden, so a load that starts while it is showing does not
        // reset it; progress 1 of 100 marks a load just begun.
        if (progressBar != null && progressBar.getVisibility() == View.GONE)
        {
            progressBar.setMax(100);
            progressBar.setProgress(1);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
        super.onReceivedError(view, request, error);
        // Set for every reported error, including ERR_FAILED and subresource errors, and kept
        // until clearErrorFlag.
        hasError = true;

        if (error.getDescription().toString().equalsIgnoreCase("net::ERR_FAILED"))
        {
            // dont show
            return;
        }

        if (error.getDescription().toString().equalsIgnoreCase("net::ERR_CACHE_MISS"))
        {
            // On a cache miss, whatever frame failed, the view is blanked and then baseUrl is
            // loaded.
            view.loadUrl("about:blank");
            WebViewUtils.loadUrl(view, BrowserActivity.baseUrl);
        }
        else if (error.getDescription().toString().equalsIgnoreCase("net::ERR_CONNECTION_REFUSED"))
        {

            // Only a main-frame refusal changes the layout; refused subresources leave the page as
            // it is.
            if (request.isForMainFrame())
            {
                showErrorFor(request.getUrl().toString());
            }
        }
        else
        {
            // With no network, only the no-connection layout is shown. If the network is back
            // while that layout is still up, it is hidden and the view reloaded before the
            // main-frame check below.
            if (noConnectionLayout != null)
            {
                if (!NetworkUtils.isConnected(view.getContext()))
                {
                    noConnectionLayout.setVisibility(View.VISIBLE);
                    return;
                }
                else if (noConnectionLayout.getVisibility() == View.VISIBLE)
                {
                    // can connect, should hide
                    noConnectionLayout.setVisibility(View.GONE);
                    view.reload();
                }
            }

            if (request.isForMainFrame())
            {
                showErrorFor(request.getUrl().toString());
            }
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                    WebResourceResponse errorResponse)
    {

        // Only 500 and 503 on the main frame count as errors here; other statuses and subresource
        // failures leave hasError and the layout unchanged.
        if (errorResponse.getStatusCode() == 500 || errorResponse.getStatusCode() == 503)
        {
            if (request.isForMainFrame())
            {
                hasError = true;
                showErrorFor(request.getUrl().toString());
            }
        }

        super.onReceivedHttpError(view, request, errorResponse);
    }
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                   SslError error)
    {
        // the default implementation cancels the load

        super.onReceivedSslError(view, handler, error);
    }
    /**
     * Until this runs, a committed page replaces the error layout only after prepareReload.
     */
    public void clearErrorFlag()
    {
        hasError = false;
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
        // Same restart rule as in onPageStarted, so the bar shows as soon as a link is tapped.
        if (progressBar != null && progressBar.getVisibility() == View.GONE)
        {
            progressBar.setMax(100);
            progressBar.setProgress(1);
            progressBar.setVisibility(View.VISIBLE);
        }

        // Requests without a URL fall through to the default handling.
        if (request == null || request.getUrl() == null)
        {
            return super.shouldOverrideUrlLoading(view, request);
        }
        Uri uri = request.getUrl();
        if (uri.getScheme().equalsIgnoreCase("http") && !BrowserActivity.isEklaseUrl(uri.getScheme() + "://" + uri.getHost()))
        {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(uri);
            try
            {
                view.getContext().startActivity(browserIntent);
            } catch (android.content.ActivityNotFoundException anfe)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                builder.setTitle(R.string.TITLE_No_suitable_app_found);
                builder.setMessage(R.string.TEXT_No_suitable_app_found);
                builder.setPositiveButton(EklaseApplication.getInstance().getString(R.string.Alert_ExternalDirException_Button), null);
                builder.show();
            }
            return true;
        }
        // Order matters: the pre-remote-app URL is saved before handleAuthReturn reads it, and an
        // auth return ends routing here.
        saveLastUrlBeforeRemoteApp(view, uri);
        if (handleAuthReturn(view, uri)) return true;

        // The interface is removed on every navigation and re-added only for home URLs, so only
        // those pages get the "Android" object.
        view.removeJavascriptInterface("Android");
        boolean addInterface = isHomeUrl(request.getUrl().toString());
        if(addInterface) { view.addJavascriptInterface(new AppJsInterface(), "Android"); }

        // Trusted URIs and e-Klase scheme and host pairs load in this view through
        // WebViewUtils.loadUrl. Returning true stops the WebView's own load of the same URL.
        if (BrowserActivity.isTrustedUri(uri)
                ||
            BrowserActivity.isEklaseUrl(uri.getScheme() + "://" + uri.getHost())
                ||
            // Chrome 63 user agent: keep links to the e-Klase host in the app when no JS interface was added
            (view.getSettings().getUserAgentString().contains("Chrome/63") && !addInterface && isEklaseHost(request.getUrl().toString()))
                )
        {
            WebViewUtils.loadUrl(view, request.getUrl().toString());
            return true;
        }
        // Any other link opens in an external app; true is returned either way so the WebView does
        // not load it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(uri);
        try
        {
            view.getContext().startActivity(browserIntent);
        } catch (android.content.ActivityNotFoundException anfe)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            builder.setTitle(R.string.TITLE_No_suitable_app_found);
            builder.setMessage(R.string.TEXT_No_suitable_app_found);
            builder.setPositiveButton(EklaseApplication.getInstance().getString(R.string.Alert_ExternalDirException_Button), null);
            builder.show();
        }
        return true;
    }
}
