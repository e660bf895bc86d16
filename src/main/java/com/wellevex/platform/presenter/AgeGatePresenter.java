/*
 * Decides whether the register button may lead to registration, based on an age range. A cached
 * age choice decides at once. Otherwise the init config is fetched and its age_info list is shown
 * in a dialog that cannot be cancelled; the choice is cached, then adults go on to the register
 * view and minors get a failure message. Any failure to fetch or parse the config falls through to
 * registration.
 */
package com.wellevex.platform.presenter;

import android.app.Activity;
import android.os.Bundle;

import com.wellevex.common.utils.LogUtils;
import com.wellevex.platform.R;
import com.wellevex.platform.bean.AgeInfo;
import com.wellevex.platform.bi.BiLogger;
import com.wellevex.platform.bi.BiParams;
import com.wellevex.platform.data.cache.CacheManager;
import com.wellevex.platform.model.AccountModel;
import com.wellevex.platform.model.ModelCallback;
import com.wellevex.platform.util.ResourceManager;
import com.wellevex.platform.view.AgeGateDialog;
import com.wellevex.platform.view.RegisterView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AgeGatePresenter {
    private Activity activity;
    /**
     * Created on first use, and only when no age is cached.
     */
    private AccountModel model;
    private RegisterView view;

    public AgeGatePresenter(Activity activity) {
        this.activity = activity;
    }

    public void detachView() { this.view = null; }

    // 点击注册按钮
    public void onRegisterClick() {
        BiLogger.getInstance().logEvent("click_wellevex_register");

        // 查询缓存，是否已经有年龄信息
        AgeInfo ageInfo = CacheManager.getInstance().getAgeInfo();
        // A cached choice skips both the request and the dialog on later clicks.
        if (ageInfo != null) { // 如果有
            LogUtils.d("已经有年龄信息，不需要再检查年龄弹框信息");
            if (ageInfo.isAdult()) { // 成年走注册界面
                goRegister();
            } else { // 未成年不可以注册
                String failure = ResourceManager.getInstance().getString(R.string.wellevex_cant_register_tips);
                showRegisterFailure(failure);
            }
            return;
        }

        // 没有就查询配置
        if (model == null) {
            // The Activity is passed in, but BaseModel keeps only its application context.
            model = new AccountModel(activity);
        }
        if (view != null) { view.showLoading(""); }
        model.fetchInitInfo(new ModelCallback() {
            @Override
            public void onSuccess(Bundle success) {
                if (view != null) { view.hideLoading(); }
                String ageInfoData = success.getString("age_info");
                try {
                    // An empty or malformed age_info string throws here, which sends the user on
                    // to registration.
                    JSONArray jsonArray = new JSONArray(ageInfoData);
                    List<AgeInfo> list = AgeInfo.formatList(jsonArray);
                    showAgeGate(list);
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtils.e("ExampleCo-出现异常，但是先跳到注册界面");
                    goRegister();
                }
            }

            @Override
            public void onFailure(String failure) {
                if (view != null) { view.hideLoading(); }
                LogUtils.e("ExampleCo-获取年龄信息失败，但是先跳到注册界面");
                goRegister();
            }
        });
    }

    public void setView(RegisterView view) {
        this.view = view;
    }

    private void showAgeGate(List<AgeInfo> list) {
        // An empty list means no age ranges are configured; registration goes ahead with no age
        // stored, so AccountPresenter later skips the age report.
        if (list == null || list.isEmpty()) {
            LogUtils.d("服务器没配置，直接去注册");
            goRegister();
            return;
        }

        BiLogger.getInstance().logEvent("wellevex_age_gate_start");
        // 展示弹框
        AgeGateDialog ageGateDialog = new AgeGateDialog(activity, list);
        // Back presses and outside touches do not dismiss the dialog.
        ageGateDialog.setCancelable(false);
        ageGateDialog.setConfirmListener(new AgeGateDialog.ConfirmListener() {
            @Override
            public void onConfirm(AgeInfo selectedAgeInfo) {
                BiLogger.getInstance().logEvent("wellevex_age_gate_end", BiParams.ageParams(selectedAgeInfo));
                LogUtils.d("用户选择了：" + selectedAgeInfo.toJson());
                // Saved before branching, so a minor's choice is cached too, and later clicks fail
                // at once without the dialog.
                CacheManager.getInstance().saveAgeInfo(selectedAgeInfo);
                if (selectedAgeInfo.isAdult()) { // 成年
                    goRegister();
                } else {
                    String failure = ResourceManager.getInstance().getString(R.string.wellevex_cant_register_tips);
                    showRegisterFailure(failure);
                }
            }
        });
        ageGateDialog.setSelectListener(new AgeGateDialog.AgeSelectListener() {
            @Override
            public void onAgeSelected(int position, AgeInfo ageInfo) {
                BiLogger.getInstance().logEvent("wellevex_age_gate_select", BiParams.ageParams(ageInfo));
            }
        });
        ageGateDialog.show();
    }

    /**
     * view may be null after detachView; the navigation is then dropped.
     */
    private void goRegister() {
        if (view != null) { view.goRegister(); }
    }

    private void showRegisterFailure(String failure) {
        if (view != null) { view.goRegisterFailure(failure); }
    }
}
