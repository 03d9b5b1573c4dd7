/*
 * Lists the expansion files the app expects and checks whether each one is on the device.
 * expansionFilesDelivered turns each XAPKFile entry into a file name through Helpers and checks
 * that the file exists with the expected size. It stops at the first missing file. The version and
 * size constants describe the main and patch files.
 */
package se.cyreno.nonoislands.obb;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

public class OBBSetup {

    // ---------------------------------------------------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------------------------------------------------
    public static final int MAIN_VERSION = 0;
    public static final int PATCH_VERSION = 0;
    // Expected sizes in bytes of the expansion files
    public static final long MAIN_FILE_SIZE = 163655060L;
    public static final long PATCH_FILE_SIZE = 2630145L;
    public static final boolean DEVELOPMENT_MODE = true;

    // ---------------------------------------------------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------------------------------------------------
    // Expansion files that must be present; empty, so none are required
    private static final XAPKFile[] xAPKS = {
    };

    // ---------------------------------------------------------------------------------------------------------------
    // METHODS
    // ---------------------------------------------------------------------------------------------------------------

    static boolean expansionFilesDelivered(Context context) {
        // Starts as true, so an empty list counts as delivered. Any single missing file makes the
        // result false.
        boolean delivered = true;
        for (XAPKFile xf : xAPKS) {
            // Helpers builds the name from whether the file is main or patch, its version and the
            // app's package.
            String fileName = Helpers.getExpansionAPKFileName(context, xf.mIsMain, xf.mFileVersion);
            // The expected size is checked as well as the name, so a partly downloaded file counts
            // as missing.
            if (!Helpers.doesFileExist(context, fileName, xf.mFileSize, false)) {
                delivered = false;
                break;
            }
        }
        return delivered;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Internal classes
    // ---------------------------------------------------------------------------------------------------------------
    private static class XAPKFile {
        /**
         * Selects the main file when true and the patch file when false.
         */
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;

        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }
}
