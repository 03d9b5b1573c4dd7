// Stand-in for the Play Games sign-in helper (a sign-in service): it connects a GoogleApiClient
// and tells its listener how sign-in went. Once signed in, it connects again on each start.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
    public static final int CLIENT_GAMES = 1;

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private final GoogleApiClient mClient = new GoogleApiClient();
    private GameHelperListener mListener;
    private boolean mConnectOnStart;

    /**
     * Both arguments are ignored here, while the library's helper keeps the activity and builds
     * its client in setup for the requested APIs.
     */
    public GameHelper(Activity activity, int clientsToUse) {
    }

    public void enableDebugLog(boolean enabled) {
        // this stand-in logs nothing
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
    }

    public void onStart(Activity activity) {
        if (mConnectOnStart && !mClient.isConnected()) {
            connect();
        }
    }

    public void onStop() {
        mClient.disconnect();
    }

    public void beginUserInitiatedSignIn() {
        if (mClient.isConnected()) {
            mListener.onSignInSucceeded();
        } else {
            connect();
        }
    }

    private void connect() {
        mConnectOnStart = mClient.connect();
        if (mConnectOnStart) {
            mListener.onSignInSucceeded();
        } else {
            mListener.onSignInFailed();
        }
    }

    public void signOut() {
        mConnectOnStart = false;
        mClient.disconnect();
    }

    public boolean isSignedIn() {
        return mClient.isConnected();
    }

    public GoogleApiClient getApiClient() {
        return mClient;
    }

    public void disconnect() {
        mClient.disconnect();
    }

    public void setConnectOnStart(boolean connectOnStart) {
        mConnectOnStart = connectOnStart;
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // no sign-in screen runs in this stand-in, so no result is the helper's own
    }
}
