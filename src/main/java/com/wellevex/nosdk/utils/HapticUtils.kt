/*
 * Turns the SDK's own haptic type codes 1 to 7 into platform feedback. Codes 1 to 3 become view
 * haptics on the activity's decor view, and codes 4 to 7 become predefined VibrationEffect
 * vibrations. isHapticSupported holds the minimum API level for each code, and performHaptic
 * checks it before dispatching.
 */
package com.wellevex.nosdk.utils

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.HapticFeedbackConstants
import com.wellevex.common.utils.LogUtils

class HapticUtils {
    companion object {
        // feedbackType 1..7 are the SDK's own haptic type codes
        @JvmStatic
        fun isHapticSupported(feedbackType: Int): Boolean {
            when (feedbackType) {
                1 -> return true
                2 ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        return true
                    }
                3 ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        return true
                    }
                4,
                5,
                6,
                7 ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        return true
                    }
            }
            return false
        }

        @JvmStatic
        fun performViewHaptic(activity: Activity, feedbackType: Int): Boolean {
            LogUtils.d("performHapticFeedback: $feedbackType")
            val decorView = activity.window?.decorView
            if (decorView != null) {
                decorView.performHapticFeedback(feedbackType,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
            } else {
                LogUtils.d("performHapticFeedback, the activity.window.decorView is null.")
                return false
            }
            return true
        }

        @JvmStatic
        fun performHaptic(activity: Activity, hapticFeedbackType: Int): Boolean {
            if (!isHapticSupported(hapticFeedbackType)) {
                LogUtils.d("Current API Version is not support haptic :$hapticFeedbackType")
                return false
            }

            return when (hapticFeedbackType) {
                1 -> {
                    performViewHaptic(activity, HapticFeedbackConstants.LONG_PRESS)
                }
                2 -> {
                    // This repeats the support check so each newer constant is used only inside
                    // its own SDK_INT guard.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        performViewHaptic(activity, HapticFeedbackConstants.CLOCK_TICK)
                    } else {
                        false
                    }
                }
                3 -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        performViewHaptic(activity, HapticFeedbackConstants.CONTEXT_CLICK)
                    } else {
                        false
                    }
                }
                4,
                5,
                6,
                7 -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val effectId = when (hapticFeedbackType) {
                            4 -> VibrationEffect.EFFECT_TICK
                            5 -> VibrationEffect.EFFECT_CLICK
                            6 -> VibrationEffect.EFFECT_HEAVY_CLICK
                            7 -> VibrationEffect.EFFECT_DOUBLE_CLICK
                            else -> null
                        }
                        // The else branch above cannot be reached for 4–7, so effectId is never
                        // null here in practice.
                        effectId?.let {
                            vibrate(activity.applicationContext, it)
                        }
                        // True means the effect was requested; it is returned even when no
                        // Vibrator service exists.
                        true
                    } else {
                        false
                    }
                }
                else -> { false }
            }
        }

        @JvmStatic
        fun vibrate(context: Context, effectId: Int) {
            // Below Q it does nothing, and a missing Vibrator is skipped by the safe call.
            val vibrator: Vibrator? = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                vibrator?.vibrate(VibrationEffect.createPredefined(effectId))
            }
        }
    }
}
