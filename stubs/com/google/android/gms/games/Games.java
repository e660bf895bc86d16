/*
 * Stand-in for Google Play Games (play-services-games v1; a sign-in service that is not rebuilt): the achievement
 * and leaderboard clients of a signed-in account. The service's side is kept per account in this process:
 * unlocked achievements, their steps, and the best score on each leaderboard.
 */
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.achievement.AchievementsClient;
import com.google.android.gms.games.leaderboard.LeaderboardsClient;

public final class Games {
    private Games() {
    }

    public static AchievementsClient getAchievementsClient(Context context, GoogleSignInAccount account) {
        return new AchievementsClient(account.getId());
    }

    public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount account) {
        return new LeaderboardsClient(account.getId());
    }
}
