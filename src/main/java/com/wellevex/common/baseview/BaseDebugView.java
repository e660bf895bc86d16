package com.wellevex.common.baseview;

import android.content.Context;
import android.view.View;

import com.wellevex.common.debugview.ToolsType;

import java.util.ArrayList;

/**
 * One page of the debug panel: its view is made on first show (initView), and logs arrive through addLog.
 * A page keeps only what it shows; the ones it does not show are ignored.
 */
public abstract class BaseDebugView {
    private boolean initedView = false;
    private View contentView;

    public boolean isInitedView() {
        return initedView;
    }

    public void setInitedView(boolean initedView) {
        this.initedView = initedView;
    }

    public View getContentView() {
        return contentView;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    public abstract void initView(Context context);

    public void addLog(String log) {
    }

    public void addLogs(ArrayList<String> logs) {
    }

    public void addLog(ToolsType type, String content) {
    }
}
