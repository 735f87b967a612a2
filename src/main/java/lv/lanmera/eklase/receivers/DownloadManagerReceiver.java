/*
 * Handles DownloadManager broadcasts: when a download notification is clicked, it removes the
 * download whose ID is stored as "Download_ID" in SecurePrefs.
 */
package lv.lanmera.eklase.receivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import prefs.SecurePrefs;

/**
 * Removes the current download when its notification is clicked
 */
@SuppressWarnings({"UnusedParameters"})
public class DownloadManagerReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The ID is read for every action, with 0 as the default when none was stored.
        long downloadID = SecurePrefs.get(context).getLong("Download_ID", 0L);
        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action) && dm != null)
        {
            dm.remove(downloadID);
        }
    }
}
