// Stand-in for the Vungle SDK (an ad service). Once started, an ad is ready; playing it tells
// the listeners that it started and how it ended. A run may set adReady and nextAdSuccessful.
package com.vungle.publisher;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VunglePub {
    private static final VunglePub INSTANCE = new VunglePub();

    public boolean adReady = true;
    public boolean nextAdSuccessful = true;
    public String appId;
    public boolean paused;
    public final List<EventListener> listeners = new ArrayList<EventListener>();

    public static VunglePub getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String vungleAppId) {
        appId = vungleAppId;
    }

    public void addEventListeners(EventListener... eventListeners) {
        listeners.addAll(Arrays.asList(eventListeners));
    }

    public void clearEventListeners() {
        listeners.clear();
    }

    public boolean isAdPlayable() {
        return appId != null && adReady;
    }

    public void playAd() {
        // Calls both callbacks at once for each listener, ignores adReady and never calls
        // onVideoView, while the SDK calls them as its ad plays and closes.
        for (EventListener listener : listeners) {
            listener.onAdStart();
            listener.onAdEnd(nextAdSuccessful, false);
        }
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }
}
