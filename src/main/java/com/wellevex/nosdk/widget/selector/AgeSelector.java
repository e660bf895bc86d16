/*
 * Selector item whose content is an inflated age layout with a single text label. It keeps no
 * visual reaction of its own to selection changes.
 */
package com.wellevex.nosdk.widget.selector;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.wellevex.nosdk.R;

public class AgeSelector extends SelectorItem {

    /**
     * This field has no initializer on purpose of the language rules. It is set inside the
     * superclass constructor, and an initializer would reset it to null after super returns.
     */
    private TextView label;

    public AgeSelector(Context context) {
        super(context);
    }

    @Override
    protected View createContentView() {
        View parent = LayoutInflater.from(getContext()).inflate(R.layout.n_sdk_layout_age_selector, null);
        label = parent.findViewById(R.id.tv_lable);
        return parent;
    }

    @Override
    protected void onSelectionChanged(boolean selected) {

    }

    /**
     * Does nothing if the layout had no label view with that id.
     */
    public void setLabel(String value) {
        if (label != null) {
            label.setText(value);
        }
    }
}
