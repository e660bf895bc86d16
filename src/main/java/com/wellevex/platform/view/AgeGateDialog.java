/*
 * Shows a full-screen dialog in which the user picks one age option from a list and confirms it.
 * onCreate inflates the layout and sizes the window. It then builds one AgeSelector row per
 * AgeInfo inside a single selection group, tagging each row with its list index. Picking a row
 * stores that index and notifies the optional select listener. The confirm button refuses with a
 * toast until a row is picked; it then dismisses and passes the chosen AgeInfo to the confirm
 * listener. System UI is hidden on creation and again on every focus change.
 */
package com.wellevex.platform.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellevex.common.utils.DeviceUtils;
import com.wellevex.common.utils.NotchUtils;
import com.wellevex.common.utils.ToastUtils;
import com.wellevex.common.utils.WindowUtils;
import com.wellevex.platform.R;
import com.wellevex.platform.bean.AgeInfo;
import com.wellevex.platform.util.ResourceManager;
import com.wellevex.platform.widget.AgeSelector;
import com.wellevex.platform.widget.SelectorGroup;

import java.util.List;

public class AgeGateDialog extends Dialog {

    private Activity activity;
    /**
     * -1 means nothing has been picked yet; otherwise it is an index into ages, parsed from the
     * tag of the picked row.
     */
    private int selectedIndex = -1;
    private List<AgeInfo> ages;
    private LinearLayout selectorContainer;

    private ConfirmListener confirmListener;
    private AgeSelectListener selectListener;

    public interface ConfirmListener {
        void onConfirm(AgeInfo info);
    }

    public interface AgeSelectListener {
        void onAgeSelected(int index, AgeInfo info);
    }

    public AgeGateDialog(Activity activity, List<AgeInfo> ages) {
        super(activity, R.style.WellevexAgeGateDialog);
        this.activity = activity;
        this.ages = ages;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window dialogWindow = this.getWindow();
        View rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_wellevex_age_gate, null);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // In portrait on a notched screen the content is pushed down by the status bar's height;
        // in landscape there is no top margin.
        if (!DeviceUtils.isLandscape(activity) && NotchUtils.hasNotchInScreen(activity)) {
            params.topMargin = DeviceUtils.getStatusBarHeight(activity);
        }

        // The content must be set before initViews, whose findViewById calls need the inflated
        // layout.
        setContentView(rootView, params);
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.windowAnimations = R.style.WellevexBottomInAndOutStyle;
            dialogWindow.setAttributes(lp);
            dialogWindow.setBackgroundDrawableResource(android.R.color.white);
        }
        // initViews must run first because it assigns selectorContainer, which initSelectors fills
        // with rows.
        initViews();
        initSelectors();

        WindowUtils.hideSystemUI(getWindow());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hiding is re-applied on every focus change, not only once in onCreate, so the system UI
        // is hidden again whenever focus returns.
        WindowUtils.hideSystemUI(getWindow());
    }

    private String getLocalizedString(int resid) {
        return ResourceManager.getInstance().getString(resid);
    }

    private void initViews() {
        TextView title = findViewById(R.id.tv_title);
        title.setText(getLocalizedString(R.string.wellevex_age_title));

        TextView tips = findViewById(R.id.tv_tips);
        tips.setText(getLocalizedString(R.string.wellevex_age_tips));

        // 年龄选择器
        selectorContainer = findViewById(R.id.line_selector_container);

        Button confirmBtn = findViewById(R.id.btn_confirm);
        confirmBtn.setText(getLocalizedString(R.string.wellevex_btn_confirm));

        confirmBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until a row has been picked, confirm only shows a toast and keeps the dialog
                // open.
                if (selectedIndex == -1) {
                    ToastUtils.showToast(getContext(), getLocalizedString(R.string.wellevex_tap_age_row_tips));
                    return;
                }
                // The dialog is dismissed before the listener runs; with no confirm listener the
                // choice is simply discarded.
                dismiss();
                if (confirmListener != null) {
                    confirmListener.onConfirm(ages.get(selectedIndex));
                }
            }
        });
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setSelectListener(AgeSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    private void initSelectors() {
        SelectorGroup group = new SelectorGroup();
        group.setMode(1);
        group.setListener(new SelectorGroup.OnSelectListener() {
            @Override
            public void onSelected(String name, String tag, boolean isSelected) {
                // The tag is the row's list index as text; the third row, for example, has tag
                // "2", giving selectedIndex 2 and ages.get(2).
                selectedIndex = Integer.parseInt(tag);
                if (selectListener != null) {
                    selectListener.onAgeSelected(selectedIndex, ages.get(selectedIndex));
                }
            }
        });

        // One params object is shared by every row; its margins are in pixels, on the right in
        // landscape and below in portrait.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (DeviceUtils.isLandscape(getContext())) {
            params.rightMargin = 16;
        } else {
            params.bottomMargin = 15;
        }

        // start add children
        for (int i = 0; i < ages.size(); i++) {
            AgeSelector selector = new AgeSelector(getContext());
            selector.setLabel(ages.get(i).getAge());
            // Rows are added in list order, so each row's tag matches its position in ages.
            selector.setSelectorTag(String.valueOf(i));
            selector.bindGroup("single", group);
            selectorContainer.addView(selector, params);
        }
    }
}
