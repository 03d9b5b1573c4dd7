// Stand-in for Play Games (a games service): leaderboards kept in memory, one board per id,
// holding each player's best score, ranked by value.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Leaderboards {
    private final Map<String, Map<String, LeaderboardScore>> boards = new HashMap<String, Map<String, LeaderboardScore>>();

    /**
     * This stub ignores timeSpan and collection; Play Games opens the board for that span and
     * collection.
     */
    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId, int timeSpan, int collection) {
        return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
    }

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        if (!boards.containsKey(leaderboardId)) {
            boards.put(leaderboardId, new HashMap<String, LeaderboardScore>());
        }
        Map<String, LeaderboardScore> board = boards.get(leaderboardId);
        LeaderboardScore best = board.get(client.player.getPlayerId());
        // Higher always wins here; Play Games leaderboards may instead rank smaller scores as
        // better.
        if (best == null || score > best.getRawScore()) {
            board.put(client.player.getPlayerId(), new LeaderboardScore(client.player, score, 0));
        }
    }

    /** Up to maxResults scores, best first, in a window around the signed-in player's own. */
    public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId,
            int timeSpan, int collection, int maxResults) {
        // All stored scores are taken, whatever timeSpan and collection; Play Games filters by
        // both.
        List<LeaderboardScore> ranked = new ArrayList<LeaderboardScore>();
        if (boards.containsKey(leaderboardId)) {
            ranked.addAll(boards.get(leaderboardId).values());
        }
        ranked.sort((a, b) -> Long.compare(b.getRawScore(), a.getRawScore()));
        int at = 0;
        for (int i = 0; i < ranked.size(); i++) {
            if (ranked.get(i).getScoreHolder().getPlayerId().equals(client.player.getPlayerId())) {
                at = i;
            }
        }
        int from = Math.max(0, Math.min(at - maxResults / 2, ranked.size() - maxResults));
        LoadScoresResult result = new LoadScoresResult();
        for (int i = from; i < Math.min(ranked.size(), from + maxResults); i++) {
            result.scores.add(new LeaderboardScore(ranked.get(i).getScoreHolder(), ranked.get(i).getRawScore(), i + 1));
        }
        return new PendingResult<LoadScoresResult>(result);
    }

    public static class LoadScoresResult {
        private final ScoreBuffer scores = new ScoreBuffer();

        public ScoreBuffer getScores() {
            return scores;
        }

        public void release() {
            scores.clear();
        }
    }

    public static class ScoreBuffer extends ArrayList<LeaderboardScore> {
        public int getCount() {
            return size();
        }
    }
}
