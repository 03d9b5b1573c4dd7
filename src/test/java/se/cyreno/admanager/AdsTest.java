/*
 * Drives MainActivity through Robolectric and checks how its AdManager picks a rewarded ad and
 * what it reports to the engine. Each test starts with both networks ready and finishing
 * successfully, and with the engine's call log empty. Setting the static fields on VunglePub and
 * UnityAds changes what the next ad does. Each reported result is read back from
 * NativeEngine.calls.
 */
package se.cyreno.admanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unity3d.ads.UnityAds;
import com.vungle.publisher.VunglePub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import se.cyreno.engine.NativeEngine;
import se.cyreno.nonoislands.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final VunglePub vungle = VunglePub.getInstance();
    private ActivityController<MainActivity> controller;
    private AdManager ads;

    @Before
    public void startTheGame() {
        vungle.adReady = true;
        vungle.nextAdSuccessful = true;
        UnityAds.ready = true;
        UnityAds.nextFinish = UnityAds.FinishState.COMPLETED;
        // The call log is a static list and outlives each test, so it is cleared before the
        // activity is set up.
        NativeEngine.calls.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ads = controller.get().adManager;
    }

    @After
    public void endTheGame() {
        // adsFollowTheActivity destroys the activity itself, so teardown only destroys an activity
        // that is still alive.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void playExpecting(boolean success) {
        assertTrue(ads.canShowRewardedAd());
        ads.playRewardedAd();
        // Each play must produce exactly one onAdCompleted call carrying the success flag, and
        // nothing after it.
        assertArrayEquals(new Object[] {"onAdCompleted", success}, NativeEngine.calls.remove(0));
        assertTrue(NativeEngine.calls.isEmpty());
    }

    @Test
    public void startUpReachesBothSdksAndRegistersTheListener() {
        assertFalse(vungle.appId.isEmpty());
        assertFalse(UnityAds.gameId.isEmpty());
        assertEquals(1, vungle.listeners.size());
    }

    @Test
    public void rewardedAdPlaysFromVungleThenUnity() {
        playExpecting(true);
        vungle.nextAdSuccessful = false;
        playExpecting(false);

        // With Vungle not ready, Unity serves the ad. Only a COMPLETED finish counts as success;
        // SKIPPED, ERROR and a null finish all report false.
        vungle.adReady = false;
        playExpecting(true);
        UnityAds.nextFinish = UnityAds.FinishState.SKIPPED;
        playExpecting(false);
        UnityAds.nextFinish = UnityAds.FinishState.ERROR;
        playExpecting(false);
        UnityAds.nextFinish = null;
        playExpecting(false);

        // With neither network ready, playing reports nothing at all.
        UnityAds.ready = false;
        assertFalse(ads.canShowRewardedAd());
        ads.playRewardedAd();
        assertTrue(NativeEngine.calls.isEmpty());
    }

    @Test
    public void adsFollowTheActivity() {
        controller.pause();
        assertTrue(vungle.paused);
        controller.resume();
        assertFalse(vungle.paused);
        controller.pause().stop().destroy();
        assertTrue(vungle.listeners.isEmpty());
    }
}
