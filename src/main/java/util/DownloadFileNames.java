/*
 * Names download files by passing the URL, Content-Disposition and MIME type to the platform's
 * guesser.
 */
package util;

import android.webkit.URLUtil;

/**
 * File names for downloads
 */
public class DownloadFileNames {
    public static String guessFileName(String url, String contentDisposition, String mimeType) {
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }
}
