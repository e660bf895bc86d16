/*
 * Base clickable frame view that fills itself with a subclass-built content view and forwards
 * clicks to the group it is bound to. Until bindGroup sets a group and group tag, clicks do
 * nothing. setSelected tells the subclass only about real changes of the selected state.
 */
package com.wellevex.nosdk.widget.selector;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.wellevex.nosdk.R;

/**
 * 选中项，子类继承这个，重写 createContentView 创建内容区域视图
 */
public abstract class SelectorItem extends FrameLayout implements View.OnClickListener {

    private SelectorGroup group;

    private String groupTag;

    private String selectorTag;

    public String getGroupTag() {
        return groupTag;
    }

    public String getSelectorTag() {
        return selectorTag;
    }

    public SelectorItem(Context context) {
        super(context);
        // This constructor passes no attributes, so the tag starts as "default tag" unless
        // setSelectorTag changes it.
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Selector);
            // The tag attribute is read as a string resource id and resolved to its text.
            selectorTag = context.getString(typedArray.getResourceId(R.styleable.Selector_tag, 0));
            applyAttributes(typedArray);
            typedArray.recycle();
        } else {
            selectorTag = "default tag";
        }
        // createContentView runs inside the base constructor, before the subclass constructor body
        // and field initializers. Subclass code there must not rely on its own constructor state.
        addView(createContentView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (group != null) {
            group.onItemClick(this);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // The old state is read before super changes it. Setting true on an item that is already
        // selected causes no callback.
        boolean oldValue = isSelected();
        super.setSelected(selected);
        if (oldValue != selected) {
            onSelectionChanged(selected);
        }
    }

    /**
     * 随心忽略此方法
     */
    public void applyAttributes(TypedArray typedArray) {

    }

    public void setSelectorTag(String tag) {
        selectorTag = tag;
    }

    // 子类需要实现这个方法
    protected abstract void onSelectionChanged(boolean selected);

    // 将此View绑定到Group
    public SelectorItem bindGroup(String groupTag, SelectorGroup selectorGroup) {
        // groupTag is the key the group records this item under, so items that share a tag replace
        // each other in the group's record.
        this.group = selectorGroup;
        this.groupTag = groupTag;
        return this;
    }

    // 创建内容区域视图
    protected abstract View createContentView();
}
