/*
 * Turns each WebView download into a DownloadManager request. The file is saved under a guessed
 * name in the public Downloads folder, and the WebView's cookies for the URL are sent with the
 * request. Before enqueueing, write permission is checked on versions before API 33. If permission
 * is missing, a dialog requests it and this download is dropped. An enqueued download's id is
 * stored under "Download_ID", and a translucent notice at the bottom of the screen closes itself
 * after 2 seconds.
 */
package lv.lanmera.eklase;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import prefs.SecurePrefs;

import java.io.File;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

class DownloadStarter implements DownloadListener {
    private final Activity activity;
    private final SharedPreferences preferences;

    private final ErrorWebViewClient webClient;

    public DownloadStarter(Activity activity, ErrorWebViewClient webClient) {
        this.activity = activity;
        // The preferences come from SecurePrefs.get for this activity; the only value written to
        // them is the download id.
        this.preferences = SecurePrefs.get(activity);
        this.webClient = webClient;
    }

    private boolean checkStoragePermission(Activity activity) {
        // From API 33 (TIRAMISU), WRITE_EXTERNAL_STORAGE is not checked and permission is treated
        // as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
            builder.setTitle(activity.getString(R.string.Alert_StoragePermission_Title));
            builder.setMessage(activity.getString(R.string.Alert_StoragePermission_Message));
            // The positive button requests the permission with request code 1. Because the method
            // returns false, the current download is not enqueued, even if the user later grants
            // permission.
            builder.setPositiveButton(activity.getString(R.string.Alert_StoragePermission_Button), (dialog, which) -> requestStoragePermission(activity, dialog, which));
            builder.show();
            return false;
        }
    }

    private static void requestStoragePermission(Activity activity, DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // The top bar is hidden through ErrorWebViewClient first, before the download can fail.
        webClient.hideTopBar();
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimeType);
        String fileName= util.DownloadFileNames.guessFileName(url, contentDisposition, mimeType);

        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        boolean errorFlag = false;
        try {
            // Any exception while resolving the Downloads path or setting the destination shows an
            // error dialog and abandons the download before cookies or permission are handled.
            request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + fileName)));
        } catch (Exception ignored) {
            errorFlag = true;
        }
        if (errorFlag){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
            builder.setTitle(activity.getString(R.string.Alert_ExternalDirException_Title));
            builder.setMessage(activity.getString(R.string.Alert_ExternalDirException_Message));
            builder.setPositiveButton(activity.getString(R.string.Alert_ExternalDirException_Button), null);
            builder.show();
            return;
        }
        String cookie = CookieManager.getInstance().getCookie(url);
        // Sends DownloadManager the same cookies the WebView holds for this URL.
        request.addRequestHeader("Cookie", cookie);

        if(checkStoragePermission(activity)) {
            // If no DownloadManager service is available, the stored id is 0.
            long downloadId = downloadManager != null ? downloadManager.enqueue(request) : 0L;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("Download_ID", downloadId);
            editor.apply();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_MinWidth);
            builder.setMessage(String.format("%s %s %s", activity.getString(R.string.TEXT_Download_Started_1), fileName, activity.getString(R.string.TEXT_Download_Started_2)));
            builder.setCancelable(true);
            AlertDialog closeForSecondsAlert = builder.create(); //a variable name is needed for schedule task

            closeForSecondsAlert.setCanceledOnTouchOutside(true);
            closeForSecondsAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            closeForSecondsAlert.show();
            Window window = closeForSecondsAlert.getWindow();
            Objects.requireNonNull(window);
            WindowManager.LayoutParams wlp = window.getAttributes();

            // No dimming, bottom gravity and 0.85 alpha make the dialog appear as a translucent
            // notice over the page.
            wlp.dimAmount = 0.0f; //no background dimming
            wlp.gravity = Gravity.BOTTOM;
            wlp.alpha = 0.85f;

            closeForSecondsAlert.getWindow().setAttributes(wlp);
            closeForSecondsAlert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));

            /*
                Schedule a task to auto dismiss the alert dialog in specified duration
                1000 mills = 1 seconds
            */
            Timer timer = new Timer();
            // After 2000 ms the Timer's thread dismisses the dialog and cancels the timer so that
            // thread ends.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    closeForSecondsAlert.dismiss();
                    timer.cancel();
                }
            }, 2000);

        }
    }

}
