package util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lv.lanmera.eklase.EklaseApplication;
import prefs.SecurePrefs;

/**
 * Hosts on the startup domain that the page marks as outside the app; kept in preferences
 */
public class ExcludedHosts {
    private static final String KEY = "ExcludedHosts";

    public static void save(String[] hosts) {
        // Replaces the whole stored set; duplicate hosts collapse into one. Written
        // asynchronously.
        SecurePrefs.get(EklaseApplication.getInstance()).edit()
                .putStringSet(KEY, new HashSet<>(Arrays.asList(hosts))).apply();
    }

    public static Set<String> getHosts() {
        // Empty set until save runs; the returned set must not be modified.
        return SecurePrefs.get(EklaseApplication.getInstance()).getStringSet(KEY, Collections.emptySet());
    }
}
