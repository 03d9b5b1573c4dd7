// Stand-in for the APK-expansion downloader library: the service that would download the
// expansion files. It answers its client's requests and reports its state to it. The files'
// URLs come from Google Play's licence server, whose stand-in always refuses, so nothing is
// ever downloaded.
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Concrete here; the library's DownloaderService is abstract, and its subclasses supply a public
 * key, a salt and an alarm receiver class name.
 */
public class DownloaderService extends Service implements IDownloaderService {
    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE:
                    requestPauseDownload();
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE:
                    requestContinueDownload();
                    break;
                case DownloaderServiceMarshaller.MSG_SET_FLAGS:
                    setDownloadFlags(msg.arg1);
                    break;
                case DownloaderServiceMarshaller.MSG_CLIENT_UPDATED:
                    onClientUpdated((Messenger) msg.obj);
                    break;
            }
        }
    });
    private Messenger mClient;
    private int mState = IDownloaderClient.STATE_IDLE;
    private int mFlags;

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        requestContinueDownload();
        return START_NOT_STICKY;
    }

    @Override
    public void requestPauseDownload() {
        setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
    }

    @Override
    public void requestContinueDownload() {
        NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network != null && network.getType() == ConnectivityManager.TYPE_MOBILE
                && (mFlags & FLAGS_DOWNLOAD_OVER_CELLULAR) == 0) {
            setState(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
            return;
        }
        setState(IDownloaderClient.STATE_FETCHING_URL);
        // The licence server's stand-in refuses this app, so no URL is had.
        setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
    }

    @Override
    public void setDownloadFlags(int flags) {
        mFlags = flags;
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger) {
        mClient = clientMessenger;
        setState(mState);
    }

    private void setState(int state) {
        mState = state;
        if (mClient != null) {
            try {
                mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_STATE_CHANGED, state, 0));
            } catch (RemoteException e) {
                mClient = null; // the client has gone
            }
        }
    }
}
