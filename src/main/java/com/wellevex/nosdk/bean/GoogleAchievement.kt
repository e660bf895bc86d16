package com.wellevex.nosdk.bean

import com.google.android.gms.games.achievement.Achievement
import org.json.JSONObject

/**
 * Google Play Games 成就信息
 */
class GoogleAchievement {
    object AchievementJsonConverter {
        /** The id, the state (0 unlocked, 1 revealed) and the current steps; null if it can't be read. */
        fun toJson(achievement: Achievement): JSONObject? = try {
            JSONObject().apply {
                put("achievementId", achievement.achievementId)
                put("state", achievement.state)
                put("currentSteps", achievement.currentSteps)
            }
        } catch (e: Exception) {
            null
        }
    }
}
