/*
 * Shows, in a WebView, a site whose protocol, host and domain come from string resources, and
 * manages navigation, file uploads, downloads and offline state around it. onCreate configures the
 * WebView and attaches ErrorWebViewClient, a chrome client for progress and file choosing, and
 * DownloadStarter, then loads baseUrl. The static URLs feed both isEklaseUrl and the back-press
 * rules. Those rules choose between stepping back in history, loading a known page, staying put,
 * or a double-press exit. A connectivity receiver registered while resumed shows a no-connection
 * layout and reloads the page when the network returns.
 */
package lv.lanmera.eklase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Main activity which displays WebView
 */
public class BrowserActivity extends AppCompatActivity {

    public static final String startupDomain = EklaseApplication.getInstance().getResources().getString(R.string.app_startup_domain);
    public static final String startupHost = String.format("%s.%s", EklaseApplication.getInstance().getResources().getString(R.string.app_startup_host), startupDomain);
    private static final String startupProtocol = EklaseApplication.getInstance().getResources().getString(R.string.app_startup_protocol);
    public static final String homeUrl = String.format("%s://%s", startupProtocol, startupHost);
    public static final String baseUrl = String.format("%s://%s/%s", startupProtocol, startupHost, "");
    public static final String navigateHomeUrl = String.format("%s://%s%s", startupProtocol, startupHost, "/NavigateHome");
    /**
     * The paths are lowercased because onBackPressed compares them with startsWith against
     * lowercased page URLs. navigateHomeUrl and paymentStartUrl keep their case because they are
     * only loaded, never compared.
     */
    public static final String familyHomeUrl = String.format("%s://%s%s", startupProtocol, startupHost, "/Family/Home".toLowerCase());
    public static final String diaryUrl = String.format("%s://%s%s", startupProtocol, startupHost, "/Family/Diary".toLowerCase());
    public static final String reportMarkTableUrl = String.format("%s://%s%s", startupProtocol, startupHost, "/Family/ReportMarkTable".toLowerCase());
    public static final String userLoginProfileUrl = String.format("%s://%s%s", startupProtocol, startupHost, "/Family/UserLoginProfile".toLowerCase());
    public static final String authUrl = String.format("%s://%s%s", startupProtocol, startupHost, "/auth/oauth");
    public static final String clientAuthorizationUrl = String.format("%s%s", authUrl, "/clientauthorization");
    public static final String remoteAppUrl = String.format("%s%s", authUrl, "/remoteapp") ;
    public static final String selectUserProfileUrl = String.format("%s%s", authUrl, "/selectuserprofile/setuserprofile");
    public static final String paymentStartUrl = String.format("%s://%s%s", startupProtocol, startupHost, "/Family/Payment/Start");

    /**
     * Each suffix begins with a dot, so isTrustedUri matches only subdomains; a host equal to the
     * bare domain without the dot does not match.
     */
    private static final List<String> trustedDomains = new ArrayList<>(Arrays.asList(".swedbank.lv", ".seb.lv", ".sebgroup.com"));

    private WebView webView;
    /**
     * Holds the pending WebView upload callback. onShowFileChooser sets it, and onActivityResult
     * answers and clears it, so at most one callback is outstanding.
     */
    private ValueCallback<Uri[]> fileChooserCallback;

    private LinearLayout activityLayout;
    private LinearLayout noConnectionLayout;

    private ImageView backButton;
    private TextView titleText;
    /**
     * Set by the first back press that would leave the app and cleared 3300 ms later; a second
     * press within that window closes the activity.
     */
    private boolean backPressedOnce = false;
    private ErrorWebViewClient webClient;
    /**
     * When the network is lost, the no-connection layout is shown. When the network returns, the
     * page is reloaded and the layout hidden, but only if the layout was showing, so ordinary
     * broadcasts while online cause no reload.
     */
    final BroadcastReceiver connectivityReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(noConnectionLayout!=null){
                if (!util.NetworkUtils.isConnected(context)){
                    noConnectionLayout.setVisibility(View.VISIBLE);
                }else if (noConnectionLayout.getVisibility()== View.VISIBLE){
                    if(webView!=null){
                        webView.reload();
                        if (webView.getVisibility()!= View.VISIBLE) webView.setVisibility(View.VISIBLE);
                    }
                    noConnectionLayout.setVisibility(View.GONE);
                }
            }
        }
    };

    private void handleBackPress() {
        if (backPressedOnce) {
            util.WebViewUtils.loadUrl(webView, BrowserActivity.homeUrl);
            webView.clearHistory();
            finish();
        } else {
            Toast.makeText(this, R.string.TOAST_BACK_Button_Close, Toast.LENGTH_SHORT).show();
            backPressedOnce = true;
            // The Handler uses the looper of the thread handling the back press, so the reset runs
            // on the UI thread after 3300 ms.
            new Handler().postDelayed(this::resetBackPressed, 3300);
        }
    }

    private void enableUniversalFileAccess(WebView webView) {
        try {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        } catch (NullPointerException ignored) {

        }
    }

    /**
     * Returns true when the lowercased host ends with any listed suffix. The host must not be
     * null; onBackPressed checks this before calling.
     */
    public static Boolean isTrustedUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        String host = uri.getHost().toLowerCase();
        for (String trustedDomain : getTrustedDomains()) {
            if (host.endsWith(trustedDomain)) {
                return true;
            }
        }
        return false;
    }

    public static List<String> getTrustedDomains() {
        // Callers receive a read-only view, so the list cannot be changed through it.
        return Collections.unmodifiableList(BrowserActivity.trustedDomains);
    }

    private void bindViews() {
        RelativeLayout topBar = findViewById(R.id.eklaseTopActionBar);
        // The top bar starts hidden; the back and title views are still bound so that
        // setNavigationListeners can attach to them.
        topBar.setVisibility(View.GONE);
        backButton = findViewById(R.id.webviewBack);
        titleText = findViewById(R.id.webviewTitleText);
    }

    /**
     * Treats the startup domain and its subdomains as e-Klase URLs, except the www host and the
     * excluded hosts; an unparsable URL is not one.
     */
    public static Boolean isEklaseUrl(String funcUrl) {
        try {
            URL url = new URL(funcUrl);
            String urlHost = url.getHost();

            if (urlHost.equals(String.format("www.%s", BrowserActivity.startupDomain))) {
                return false;
            }

            // Excluded hosts are compared ignoring case, while the www and domain checks are
            // case-sensitive.
            for (String host : util.ExcludedHosts.getHosts()) {
                if (host.equalsIgnoreCase(urlHost)) {
                    return false;
                }
            }

            return urlHost.equals(startupDomain) || urlHost.endsWith(String.format(".%s", startupDomain));
        } catch (MalformedURLException ignored) {
            return false;
        }
    }

    private void resetBackPressed() {
        this.backPressedOnce = false;
    }

    private void onRefreshClicked(View v) {
        webClient.clearErrorFlag();
        String url= webView.getUrl();
        util.WebViewUtils.loadUrl(webView, url);
    }

    private void onRetryClicked(View v) {
        showErrorAndReload();
    }

    private void onBackButtonClicked(View v){
        util.WebViewUtils.loadUrl(this.webView, BrowserActivity.familyHomeUrl);
    }

    private void onTitleClicked(View v) {
        util.WebViewUtils.loadUrl(this.webView, BrowserActivity.familyHomeUrl);
    }

    private void showErrorAndReload(){
        // Unlike onRefreshClicked, this hides the WebView before clearing the error flag and
        // reloading the current URL.
        webView.setVisibility(View.GONE);
        webClient.clearErrorFlag();

        String url= webView.getUrl();

        util.WebViewUtils.loadUrl(webView, url);
    }

    private void setErrorRefreshListeners() {
        activityLayout.findViewById(R.id.outsideErrorRefreshButton).setOnClickListener(this::onRefreshClicked);
        activityLayout.findViewById(R.id.insideErrorRefreshButton).setOnClickListener(this::onRetryClicked);
    }
    /**
     * Both the back arrow and the title load the family home page rather than stepping back in
     * history.
     */
    private void setNavigationListeners() {
        backButton.setOnClickListener(this::onBackButtonClicked);
        titleText.setOnClickListener(this::onTitleClicked);
    }

    @Keep
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 100 is the code onShowFileChooser passes to startActivityForResult.
        // parseResult converts the picker's result into the Uri array WebView expects, or null on
        // cancel, and the callback is then dropped so it is answered only once.
        if (requestCode == 100) {
            if (this.fileChooserCallback == null) {
                return;
            }
            this.fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            this.fileChooserCallback = null;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // While offline, back presses are ignored entirely.
        if (!util.NetworkUtils.isConnected(webView.getContext())) return;

        // When all four error views are visible, the in-page error screen is showing, and back
        // retries the current URL instead of navigating.
        if (findViewById(R.id.otherErrorsLayout).getVisibility() == View.VISIBLE &&
                findViewById(R.id.errorImageSadFace).getVisibility() == View.VISIBLE &&
                findViewById(R.id.insideErrorHeader).getVisibility() == View.VISIBLE &&
                findViewById(R.id.insideErrorRefreshButton).getVisibility() == View.VISIBLE) {

            showErrorAndReload();
            return;
        }

        // History rules apply only when there is history, the URL is not a login redirect
        // containing "/?ReturnUrl=", and the page is not the home root with or without a trailing
        // slash. Otherwise back falls through to the double-press exit.
        if (this.webView.canGoBack() && !webView.getUrl().contains("/?ReturnUrl=") && !(this.webView.getUrl().equalsIgnoreCase(BrowserActivity.homeUrl) || this.webView.getUrl().equalsIgnoreCase(BrowserActivity.homeUrl + "/")))
        {
            Uri uri = Uri.parse(webView.getUrl());
            if (uri != null && uri.getHost() != null && !uri.getHost().isEmpty()) {
                // When the host matches a listed domain suffix, history and cache are dropped and
                // the payment start page loads, so back leaves those external pages instead of
                // stepping through them.
                if (BrowserActivity.isTrustedUri(uri)) {
                    this.webView.clearHistory();
                    this.webView.clearCache(false);
                    webClient.prepareReload();
                    util.WebViewUtils.loadUrl(this.webView, BrowserActivity.paymentStartUrl);
                    return;
                }

                // On the user login profile page, back only clears history and cache and prepares
                // a reload; the page itself stays.
                if (webView.getUrl().toLowerCase().startsWith(BrowserActivity.userLoginProfileUrl)) {
                    this.webView.clearHistory();
                    this.webView.clearCache(false);
                    webClient.prepareReload();
                    return;
                }

                // On the payment type page, back only prepares a reload and stays.
                if (webView.getUrl().toLowerCase().contains("payments/paymentoptions/paymenttype")) {
                    webClient.prepareReload();
                    return;
                }
            }

            WebBackForwardList webBackForwardList = null;

            // If copying fails, the list stays null and the family home branch below is taken.
            try {
                webBackForwardList = this.webView.copyBackForwardList();
            } catch (NullPointerException ignored) {

            }

            if (webBackForwardList != null && webBackForwardList.getSize() > 0 && webBackForwardList.getCurrentIndex() >= 0 && webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex()) != null) {
                // getItemAtIndex returns null for an out-of-range index. At the first entry (index
                // 0) the previous item is therefore null, and navigateHomeUrl is loaded below.
                WebHistoryItem previousWebHistoryItem = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() - 1);
                if (previousWebHistoryItem != null) {
                    String previousItemUrl = previousWebHistoryItem.getUrl();

                    // Within one section (family home, diary or mark table), back steps one entry,
                    // for example from ".../family/diary?w=2" to ".../family/diary?w=1".
                    if (webView.getUrl().toLowerCase().startsWith(BrowserActivity.familyHomeUrl) && previousItemUrl.toLowerCase().startsWith(BrowserActivity.familyHomeUrl)) {
                        this.webView.goBackOrForward(-1);
                        return;
                    }
                    if (webView.getUrl().toLowerCase().startsWith(BrowserActivity.diaryUrl) && previousItemUrl.toLowerCase().startsWith(BrowserActivity.diaryUrl)) {
                        this.webView.goBackOrForward(-1);
                        return;
                    }
                    if (webView.getUrl().toLowerCase().startsWith(BrowserActivity.reportMarkTableUrl) && previousItemUrl.toLowerCase().startsWith(BrowserActivity.reportMarkTableUrl)) {
                        this.webView.goBackOrForward(-1);
                        return;
                    }

                    // If the previous entry is the home root, history is cleared and the page
                    // stays, so back never lands on the bare home URL.
                    if (previousItemUrl.equalsIgnoreCase(BrowserActivity.homeUrl) || previousItemUrl.equalsIgnoreCase(BrowserActivity.homeUrl + "/")) {
                        this.webView.clearHistory();
                        return;
                    }

                    // If the previous entry equals the current URL, ignoring case, back does
                    // nothing.
                    if (this.webView.getUrl().equalsIgnoreCase(previousItemUrl)) {
                        return;
                    }

                    // E-Klase non-auth pages are stepped back to; an auth page in history clears
                    // history and falls through to navigate home.
                    if (BrowserActivity.isEklaseUrl(previousItemUrl) && !previousItemUrl.toLowerCase().startsWith(BrowserActivity.authUrl)) {
                        this.webView.goBackOrForward(-1);
                        return;
                    }
                    if (previousItemUrl.toLowerCase().startsWith(BrowserActivity.authUrl)) {
                        this.webView.clearHistory();
                    }

                }
                // Reached when the previous entry is missing, fails isEklaseUrl, or is an auth
                // page; prepareReload is called before each programmatic load here.
                webClient.prepareReload();
                util.WebViewUtils.loadUrl(this.webView, BrowserActivity.navigateHomeUrl); //NAVIGATE HOME
            } else {
                webClient.prepareReload();
                // Used when the history list is empty or could not be read.
                util.WebViewUtils.loadUrl(this.webView, BrowserActivity.familyHomeUrl); //FAMILY HOME PAGE
            }
        } else {
            handleBackPress();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        activityLayout = findViewById(R.id.activityBrowser);
        noConnectionLayout  = findViewById(R.id.noConnectionErrorLayout);

        // getIdentifier returns 0 for an id that is not defined, so the version label is filled
        // only in layouts that contain both debug views.
        int identifier = getResources().getIdentifier("debugVersionInformationLayout", "id", EklaseApplication.getInstance().getPackageName());
        if(identifier != 0) {
            LinearLayout versionLayout = findViewById(identifier);
            if(versionLayout != null){
                identifier = getResources().getIdentifier("debugVersionText", "id", EklaseApplication.getInstance().getPackageName());
                if(identifier != 0) {
                    TextView versionText = findViewById(identifier);
                    if(versionText != null) versionText.setText(String.format("v %s%s", util.WebViewUtils.versionName, util.WebViewUtils.versionSuffix));
                }
            }
        }

        // A registration failure here is swallowed; onResume registers the same receiver again.
        try {
            IntentFilter theFilter = new IntentFilter();
            /** System Defined Broadcast */
            theFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            registerReceiver(connectivityReceiver , theFilter);
        }catch (Exception ignored){

        }

        this.bindViews();
        this.setNavigationListeners();
        this.setErrorRefreshListeners();

        webView = findViewById(R.id.eklase);
        webClient = new ErrorWebViewClient(activityLayout);

        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);


        // Autofill is turned off for the WebView from API 26, the level at which the call exists.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }

        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setSaveFormData(false);

        // The suffix is appended to the platform's default user agent, which keeps its original
        // text.
        settings.setUserAgentString(String.format("%s %s", settings.getUserAgentString(), util.WebViewUtils.userAgentSuffix));
        webView.setWebViewClient(webClient);

        webView.setBackgroundResource(R.color.appBackgroundColor);
        final ProgressBar progressBar = findViewById(R.id.progressbar);
        progressBar.setMax(100);
        // Starting at 1 shows a small sliver before the first progress callback. At 100 the bar is
        // hidden, and nothing here shows it again for later loads.
        progressBar.setProgress(1);

        final Activity activity = this;

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Keep
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // WebView expects each file callback to be answered once, so a pending one is
                // answered with null (cancelled) before the new one replaces it.
                if (fileChooserCallback != null) {
                    fileChooserCallback.onReceiveValue(null);
                    fileChooserCallback = null;
                }

                fileChooserCallback = filePathCallback;
                Intent intent = fileChooserParams.createIntent();

                try {
                    // Returning true tells WebView the app owns the callback. If no picker
                    // activity exists, the callback is cleared and false is returned without
                    // answering it.
                    activity.startActivityForResult(intent, 100);
                    return true;
                } catch (ActivityNotFoundException ignored) {
                    fileChooserCallback = null;
                    Toast.makeText(EklaseApplication.getInstance(), R.string.TOAST_Cant_Open_File_Manager, Toast.LENGTH_LONG).show();
                }

                return false;
            }
        });
        settings.setJavaScriptEnabled(true);

        // The "Android" bridge is removed first and added back only when
        // ErrorWebViewClient.isHomeUrl accepts the start URL.
        webView.removeJavascriptInterface("Android");
        String funcUrl=baseUrl;
        if (ErrorWebViewClient.isHomeUrl(funcUrl)) webView.addJavascriptInterface(new AppJsInterface(),"Android");

        // Session cookies are removed before the first load, so each creation of this activity
        // starts without earlier session cookies.
        CookieManager.getInstance().removeSessionCookies(null);

        util.WebViewUtils.loadUrl(webView, funcUrl);

        webView.setDownloadListener(new DownloadStarter(this, webClient));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onPause may already have unregistered the receiver; the exception from a second attempt
        // is swallowed.
        if(connectivityReceiver != null){
            try{
                unregisterReceiver(connectivityReceiver);
            }catch (Exception ignored){

            }
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        if(connectivityReceiver != null){
            try{
                unregisterReceiver(connectivityReceiver);
            }catch (Exception ignored){

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter=new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registers again after onPause unregistered the receiver; broadcasts sent while paused
        // are not received.
        registerReceiver(connectivityReceiver, filter);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // When focus returns with the network available and the no-connection layout still
        // showing, the layout is hidden and the page reloaded. This covers changes missed while
        // the receiver was unregistered.
        if (hasFocus) {
            noConnectionLayout = findViewById(R.id.noConnectionErrorLayout);
            if ((noConnectionLayout!= null) && (util.NetworkUtils.isConnected(webView.getContext()))) {
                if (noConnectionLayout.getVisibility() == View.VISIBLE) {
                    noConnectionLayout.setVisibility(View.GONE);
                    webView.reload();
                }
            }
        }
    }
}
