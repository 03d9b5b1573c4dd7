// Stand-in for the Unity Ads SDK (an ad service). Once started, an ad is ready; showing it tells
// the listener that it started and how it ended. A run may set ready and nextFinish, where null
// makes the SDK report an error instead.
package com.unity3d.ads;

import android.app.Activity;

public class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { SHOW_ERROR }

    public static boolean ready = true;
    public static FinishState nextFinish = FinishState.COMPLETED;
    public static String gameId;
    private static IUnityAdsListener listener;

    public static void initialize(Activity activity, String unityGameId, IUnityAdsListener unityListener) {
        gameId = unityGameId;
        listener = unityListener;
    }

    public static boolean isReady() {
        return gameId != null && ready;
    }

    public static void show(Activity activity) {
        if (listener == null) {
            return;
        }
        if (nextFinish == null) {
            listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "the ad could not be shown");
            return;
        }
        // Always reports the placement "rewardedVideo", and both callbacks come at once, whereas
        // the SDK reports them as its ad plays.
        listener.onUnityAdsStart("rewardedVideo");
        listener.onUnityAdsFinish("rewardedVideo", nextFinish);
    }

    public static void setListener(IUnityAdsListener unityListener) {
        listener = unityListener;
    }
}
