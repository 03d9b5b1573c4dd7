// Stand-in for the game's native engine, which is not part of this source. Under Robolectric it
// takes the place of the native methods of AdManager and GameServices (robolectric.properties
// lists its shadows) and records each call in order, so that a run can read it.
package se.cyreno.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import se.cyreno.admanager.AdManager;
import se.cyreno.gameservices.GameServices;

public class NativeEngine {
    /** Each call: the method's name, then its arguments. */
    public static final List<Object[]> calls = new ArrayList<Object[]>();

    @Implements(AdManager.class)
    public static class Ads {
        @Implementation
        protected void onAdCompleted(boolean success) {
            calls.add(new Object[] {"onAdCompleted", success});
        }
    }

    @Implements(GameServices.class)
    public static class Games {
        @Implementation
        protected static void onLeaderboardDownloaded(long leaderboard, int channel, GameServices.ScoreEntry[] scores) {
            calls.add(new Object[] {"onLeaderboardDownloaded", leaderboard, channel, scores});
        }

        @Implementation
        protected void onAuthComplete(long nativeInstance, boolean success) {
            calls.add(new Object[] {"onAuthComplete", nativeInstance, success});
        }

        @Implementation
        protected static void onUserSignedOut(long nativeInstance) {
            calls.add(new Object[] {"onUserSignedOut", nativeInstance});
        }

        @Implementation
        protected static void onImageDownloadFailed(long nativeInstance, String url) {
            calls.add(new Object[] {"onImageDownloadFailed", nativeInstance, url});
        }

        @Implementation
        protected static void onImageDownloaded(long nativeInstance, String url, ByteBuffer buffer, int width,
                int height, int stride) {
            calls.add(new Object[] {"onImageDownloaded", nativeInstance, url, buffer, width, height, stride});
        }
    }
}
