package se.cyreno.nonoislands.obb;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The app's service that downloads the expansion files for DownloaderActivity.
 */
public class OBBDownloaderService extends DownloaderService {
}
