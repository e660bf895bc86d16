/*
 * Stand-in for Google Play Games' LeaderboardsClient (play-services-games): keeps the account's best score on
 * each leaderboard and gives the intents of the leaderboard screens.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";

    private static final Map<String, Long> BEST = new HashMap<>();
    private final String accountId;

    public LeaderboardsClient(String accountId) {
        this.accountId = accountId;
    }

    /** The result: the account's best score on that leaderboard. */
    public Task<Long> submitScoreImmediate(String leaderboardId, long score) {
        synchronized (BEST) {
            String key = accountId + "/" + leaderboardId;
            Long best = BEST.get(key);
            if (best == null || score > best) {
                BEST.put(key, score);
                best = score;
            }
            return Tasks.forResult(best);
        }
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARDS));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId, int timeSpan, int collection) {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARDS)
                .putExtra("leaderboard_id", leaderboardId)
                .putExtra("time_span", timeSpan)
                .putExtra("collection", collection));
    }
}
