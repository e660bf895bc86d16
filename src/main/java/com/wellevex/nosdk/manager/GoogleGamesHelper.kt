/*
 * Wraps Google Play Games achievement and leaderboard calls behind static entry points that answer
 * through SDK callbacks. Each entry point first reads the last signed-in Google account and, if
 * there is none, fails with ERROR_REQUIRE_LOGIN before any Games client is created. Data calls
 * (unlock, steps, query, score submit) turn the asynchronous task outcome into onSuccess, or into
 * onFailed with code -1. The two show methods fetch a UI intent, store the UI callback in a shared
 * field, attach one shared headless fragment if needed and launch the intent from it. The
 * fragment's result listener later fires the stored callback, clears it and detaches itself.
 */
package com.wellevex.nosdk.manager

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.games.AnnotatedData
import com.google.android.gms.games.Games
import com.google.android.gms.games.achievement.AchievementBuffer
import com.google.android.gms.tasks.Task
import com.wellevex.common.tool.DelegateFragment
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.bean.GoogleAchievement
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.callback.OnSdkSingleCallback
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES
import com.safedk.android.utils.Logger
import org.json.JSONArray

object GoogleGamesHelper {

    // Request codes of the Google Play Games UI screens started from the delegate fragment
    private const val ACHIEVEMENT_UI_REQUEST_CODE = 50001
    private const val LEADER_BOARD_UI_REQUEST_CODE = 50002

    /**
     * One fragment instance serves both screens, and its listener routes by request code, so a
     * result with any other code is ignored and leaves the fragment attached. After calling a
     * stored callback it nulls that callback so the callback fires only once. It then removes the
     * fragment and runs the transaction at once, so isAdded is false before the next show call
     * re-adds it.
     */
    private val fragment = DelegateFragment().apply {
        setOnActivityResultListener { requestCode, resultCode, data ->
            when (requestCode) {
                ACHIEVEMENT_UI_REQUEST_CODE ->{
                    achievementCallback?.onCallback(resultCode)
                    achievementCallback = null
                    fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
                    fragmentManager.executePendingTransactions()
                }
                LEADER_BOARD_UI_REQUEST_CODE -> {
                    leaderboardCallback?.onCallback(resultCode)
                    leaderboardCallback = null
                    fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
                    fragmentManager.executePendingTransactions()
                }
            }
        }
    }

    /**
     * Each field holds the UI callback of the latest show call only: a second show before the
     * first screen returns overwrites the earlier callback, which then never hears back.
     */
    private var achievementCallback: OnSdkSingleCallback<Int>? = null
    private var leaderboardCallback: OnSdkSingleCallback<Int>? = null

    @JvmStatic
    fun startFragmentActivityForResult(fragment: DelegateFragment, intent: Intent?, requestCode: Int){
        // The trace line is logged on every call, including calls that then return on a null
        // intent.
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/wellevex/common/tool/DelegateFragment;->startActivityForResult(Landroid/content/Intent;I)V")
        intent ?: return
        fragment.startActivityForResult(intent, requestCode)
    }

    /**
     * 解锁成就
     */
    @JvmStatic
    fun unlockAchievement(mContext: Context, achievementId: String, callback: OnSdkCallback<Boolean>?){
        // A null account means there is no cached sign-in, so the caller gets ERROR_REQUIRE_LOGIN
        // and no Games request is made.
        val account = GoogleSignIn.getLastSignedInAccount(mContext) ?: run {
            LogUtils.d("unlockAchievement failed, login google first.")
            callback?.onFailed(SDK_CALLBACK_CODES.ERROR_REQUIRE_LOGIN, "Login google games first.")
            return
        }
        // The task completes after the server answers. Success reports true, and failure reports
        // -1 with the exception message, which may be null.
        Games.getAchievementsClient(mContext, account).unlockImmediate(achievementId)
            .addOnCompleteListener{task: Task<Void>?->
                if (task?.isSuccessful == true){
                    callback?.onSuccess(true)
                }else{
                    callback?.onFailed(-1, task?.exception?.message)
                }
        }
    }

    /**
     * 设置任务进度
     */
    @JvmStatic
    fun setAchievementSteps(mContext: Context, achievementId: String, steps: Int, callback: OnSdkCallback<Boolean>?){
        val account = GoogleSignIn.getLastSignedInAccount(mContext) ?: run {
            LogUtils.d("unlockAchievement failed, login google first.")
            callback?.onFailed(SDK_CALLBACK_CODES.ERROR_REQUIRE_LOGIN, "Login google games first.")
            return
        }
        // setStepsImmediate completes with a Boolean result that is forwarded unchanged on
        // success.
        Games.getAchievementsClient(mContext, account).setStepsImmediate(achievementId, steps)
            .addOnCompleteListener{task: Task<Boolean>?->
                if (task?.isSuccessful == true){
                    LogUtils.d("setStepsImmediate: ${task.result}, ${task.isComplete}, ${task.exception?.message}")
                    // The step result is handed on as it is, through the raw callback type
                    @Suppress("UNCHECKED_CAST")
                    (callback as OnSdkCallback<Any?>?)?.onSuccess(task.result)
                }else{
                    callback?.onFailed(-1, task?.exception?.message)
                }
            }
    }

    /**
     * 查询成就
     */
    @JvmStatic
    fun queryAchievements(mContext: Context,  achievementId: String?, callback: OnSdkCallback<String>?){
        val account = GoogleSignIn.getLastSignedInAccount(mContext) ?: run {
            LogUtils.d("unlockAchievement failed, login google first.")
            callback?.onFailed(SDK_CALLBACK_CODES.ERROR_REQUIRE_LOGIN, "Login google games first.")
            return
        }
        // Passing true to load forces a fresh load instead of cached achievement data.
        Games.getAchievementsClient(mContext, account).load(true)
            .addOnCompleteListener{task: Task<AnnotatedData<AchievementBuffer>>?->
                if (task?.isSuccessful == true){
                    // The result is always a JSON array string, and null or empty data yields
                    // "[]". With no id, every converted achievement is added; otherwise only exact
                    // id matches are added. Entries for which the converter returns null are
                    // skipped. For example, id "a1" among ten achievements gives one element if
                    // one matches, else "[]".
                    val arr = JSONArray()
                    task.result?.get()?.takeIf { it.count != 0 }?.let { buffers ->
                        if (achievementId.isNullOrBlank()){
                            LogUtils.d("achievementId is null, query all achievement info.")
                            buffers.forEach { achievement -> GoogleAchievement.AchievementJsonConverter.toJson(achievement)?.let { arr.put(it) } }
                        }else{
                            buffers.forEach { achievement -> if (achievement.achievementId == achievementId) GoogleAchievement.AchievementJsonConverter.toJson(achievement)?.let { arr.put(it) } }
                        }
                        callback?.onSuccess(arr.toString())
                        // The buffer is released once its entries are converted, and the early
                        // return keeps onSuccess from firing a second time below.
                        buffers.release()
                        return@addOnCompleteListener
                    }
                    callback?.onSuccess(arr.toString())
                }else{
                    callback?.onFailed(-1, task?.exception?.message)
                }
            }
    }

    /**
     * 显示成就UI列表页面
     */
    @JvmStatic
    fun showAchievements(mContext: Activity, callback: OnSdkCallback<Boolean>?, uiCallback: OnSdkSingleCallback<Int>?){
        var account: GoogleSignInAccount? = null
        account = GoogleSignIn.getLastSignedInAccount(mContext)
        account ?: run {
            LogUtils.d("showAchievement failed, login google first.")
            callback?.onFailed(SDK_CALLBACK_CODES.ERROR_REQUIRE_LOGIN, "Login google games first.")
            return
        }
        // The intent is fetched asynchronously, and the screen can only be launched once it
        // arrives.
        Games.getAchievementsClient(mContext, account!!).achievementsIntent
            .addOnCompleteListener { task ->
                if (task.isSuccessful){
                    // The UI callback is stored only after the intent arrives, so a failed fetch
                    // leaves any earlier stored callback untouched.
                    achievementCallback = uiCallback
                    LogUtils.d("showAchievement, GoogleGamesService is added: ${fragment.isAdded}")
                    // Adding is skipped when the fragment is already attached, because one
                    // fragment instance can be added only once. executePendingTransactions
                    // attaches it now, so startActivityForResult runs on an attached fragment.
                    if (!fragment.isAdded){
                        mContext.fragmentManager.apply {
                            beginTransaction().add(fragment, "GoogleGamesService").commitAllowingStateLoss()
                            executePendingTransactions()
                        }
                    }
                    startFragmentActivityForResult(fragment, task.result, ACHIEVEMENT_UI_REQUEST_CODE)
                    // true means the screen was launched, not that the user closed it. The
                    // screen's result code arrives later through uiCallback.
                    callback?.onSuccess(true)
                }else{
                    callback?.onFailed(-1, task?.exception?.message)
                }
            }
    }

    /**
     * 上传排行榜分数
     */
    @JvmStatic
    fun submitLeaderBoardScore(mContext: Context, leaderBoardId: String, score: Long, callback: OnSdkCallback<Boolean>?){
        val account = GoogleSignIn.getLastSignedInAccount(mContext) ?: run {
            LogUtils.d("submitLeaderBoard failed, login google first.")
            callback?.onFailed(SDK_CALLBACK_CODES.ERROR_REQUIRE_LOGIN, "Login google games first.")
            return
        }
        // As with achievements, success reports true and failure reports -1 with the task's
        // exception message.
        Games.getLeaderboardsClient(mContext, account).submitScoreImmediate(leaderBoardId, score)
            .addOnCompleteListener { task ->
                if (task.isSuccessful){
                    callback?.onSuccess(true)
                }else{
                    callback?.onFailed(-1, task.exception?.message)
                }
            }
    }

    /**
     * 显示排行榜页面
     */
    @JvmStatic
    fun showLeaderBoard(mContext: Activity, leaderBoardId: String?, leaderboardScope: Int, timeSpan: Int, callback: OnSdkCallback<Boolean>?, uiCallback: OnSdkSingleCallback<Int>?){
        var account: GoogleSignInAccount? = null
        account = GoogleSignIn.getLastSignedInAccount(mContext)
        account ?: run {
            LogUtils.d("showLeaderBoard failed, login google first.")
            callback?.onFailed(SDK_CALLBACK_CODES.ERROR_REQUIRE_LOGIN, "Login google games first.")
            return
        }
        (if (leaderBoardId.isNullOrBlank()){
            Games.getLeaderboardsClient(mContext, account!!).allLeaderboardsIntent
        }else{
            Games.getLeaderboardsClient(mContext, account!!).getLeaderboardIntent(leaderBoardId, leaderboardScope, timeSpan)
        }).addOnCompleteListener {task ->
            if (task.isSuccessful){
                // This uses the same fragment and tag as the achievements screen. Only the request
                // code tells the listener to fire leaderboardCallback instead of
                // achievementCallback.
                leaderboardCallback = uiCallback
                LogUtils.d("showLeaderBoard, GoogleGamesService is added: ${fragment.isAdded}")
                if (!fragment.isAdded){
                    mContext.fragmentManager.apply {
                        beginTransaction().add(fragment, "GoogleGamesService").commitAllowingStateLoss()
                        executePendingTransactions()
                    }
                }
                startFragmentActivityForResult(fragment, task.result, LEADER_BOARD_UI_REQUEST_CODE)
                callback?.onSuccess(true)
            }else{
                callback?.onFailed(-1, task?.exception?.message)
            }
        }
    }
}
