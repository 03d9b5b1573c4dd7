// Stand-in for the APK-expansion downloader library: expansion file names and checks, the text
// of each download state, and the time left.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;
import java.util.Locale;

public class Helpers {
    // indexed by state, from STATE_IDLE to STATE_FAILED
    private static final int[] STATE_STRINGS = {
            R.string.state_unknown, R.string.state_idle, R.string.state_fetching_url,
            R.string.state_connecting, R.string.state_downloading, R.string.state_completed,
            R.string.state_paused_by_request, R.string.state_paused_need_cellular_permission,
            R.string.state_paused_wifi_disabled_need_cellular_permission, R.string.state_paused_roaming,
            R.string.state_paused_sdcard_unavailable, R.string.state_failed_unlicensed,
            R.string.state_failed_fetching_url, R.string.state_failed_canceled, R.string.state_failed};

    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** True when the file is in the app's obb folder with exactly the given size. */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(c.getObbDir(), fileName);
        if (file.length() == fileSize) {
            return file.exists();
        }
        if (deleteFileOnMismatch) {
            file.delete();
        }
        return false;
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        return STATE_STRINGS[state > 0 && state < STATE_STRINGS.length ? state : 0];
    }

    /**
     * Always gives hours:minutes:seconds, so 3,725,000 ms gives 1:02:05, unlike the library, which
     * shows HH:mm or mm:ss depending on the length.
     */
    public static String getTimeRemaining(long timeRemainingMillis) {
        long s = timeRemainingMillis / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }
}
