// Stand-in for Play Games (a games service): one player's score on a leaderboard.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

import java.util.Locale;

public class LeaderboardScore {
    private final Player scoreHolder;
    private final long rawScore;
    private final long rank;

    LeaderboardScore(Player scoreHolder, long rawScore, long rank) {
        this.scoreHolder = scoreHolder;
        this.rawScore = rawScore;
        this.rank = rank;
    }

    public Player getScoreHolder() {
        return scoreHolder;
    }

    public long getRawScore() {
        return rawScore;
    }

    public long getRank() {
        return rank;
    }

    /**
     * Here always US digit grouping, as 1234 gives "1,234"; Play Games follows the leaderboard's
     * format.
     */
    public String getDisplayScore() {
        return String.format(Locale.US, "%,d", rawScore);
    }

    public String getDisplayRank() {
        return String.valueOf(rank);
    }
}
