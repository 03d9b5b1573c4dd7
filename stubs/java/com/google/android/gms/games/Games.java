// Stand-in for Play Games (a games service): achievements and leaderboards kept in memory, the
// signed-in player, and the games screens as Intents to start for a result.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.HashMap;
import java.util.Map;

public final class Games {
    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Players Players = new Players();

    public static class Achievements {
        /** Each achievement's state by id: "revealed" or "unlocked". */
        public final Map<String, String> states = new HashMap<String, String>();

        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
        }

        public void reveal(GoogleApiClient client, String id) {
            if (!states.containsKey(id)) {
                states.put(id, "revealed");
            }
        }

        public void unlock(GoogleApiClient client, String id) {
            states.put(id, "unlocked");
        }
    }

    public static class Players {
        public Player getCurrentPlayer(GoogleApiClient client) {
            return client.player;
        }
    }
}
