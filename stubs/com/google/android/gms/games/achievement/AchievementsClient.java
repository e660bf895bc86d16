/*
 * Stand-in for Google Play Games' AchievementsClient (play-services-games): unlocks achievements and sets their
 * steps for one account, lists them, and gives the intent of the achievements screen.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AchievementsClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private static final Map<String, Map<String, Achievement>> PLAYERS = new HashMap<>();
    private final Map<String, Achievement> achievements;

    public AchievementsClient(String accountId) {
        synchronized (PLAYERS) {
            Map<String, Achievement> mine = PLAYERS.get(accountId);
            if (mine == null) {
                mine = new LinkedHashMap<>();
                PLAYERS.put(accountId, mine);
            }
            achievements = mine;
        }
    }

    private Achievement record(String id) {
        Achievement achievement = achievements.get(id);
        if (achievement == null) {
            achievement = new Achievement(id);
            achievements.put(id, achievement);
        }
        return achievement;
    }

    public Task<Void> unlockImmediate(String id) {
        synchronized (PLAYERS) {
            record(id).state = Achievement.STATE_UNLOCKED;
        }
        return Tasks.forResult(null);
    }

    /** The result: whether the achievement is unlocked after this call. */
    public Task<Boolean> setStepsImmediate(String id, int steps) {
        if (steps < 0) {
            return Tasks.forException(new IllegalArgumentException("steps must not be negative"));
        }
        synchronized (PLAYERS) {
            Achievement achievement = record(id);
            // Steps never unlock an achievement here, because no step total is kept; the service
            // unlocks an incremental achievement once its steps reach the total.
            achievement.currentSteps = Math.max(achievement.currentSteps, steps);
            return Tasks.forResult(achievement.state == Achievement.STATE_UNLOCKED);
        }
    }

    /**
     * The forceReload flag is ignored here, and only the achievements this account has unlocked or
     * set steps on are listed, not every achievement of the game.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        synchronized (PLAYERS) {
            return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(new ArrayList<>(achievements.values()))));
        }
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }
}
