/*
 * A SelectorView whose content is an inflated age layout with a text label that callers can set.
 * Selection changes need no extra handling here.
 */
package com.wellevex.platform.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.wellevex.platform.R;

public class AgeSelector extends SelectorView {

    private TextView label;

    public AgeSelector(Context context) {
        super(context);
    }

    @Override
    protected View createView() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_wellevex_age_selector, null);
        // createView runs inside the base constructor; label has no initializer, so the value set
        // here survives.
        label = rootView.findViewById(R.id.tv_lable);
        return rootView;
    }

    @Override
    protected void onSelectedChanged(boolean selected) {

    }

    public void setLabel(String s) {
        // Skipped if the label was not found during inflation.
        if (label != null) {
            label.setText(s);
        }
    }
}
