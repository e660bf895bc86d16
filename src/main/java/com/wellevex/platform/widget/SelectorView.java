/*
 * Base for clickable views that can be selected. Its constructor adds the content from createView
 * to fill the frame and registers the view as its own click listener. Clicks are forwarded to the
 * SelectorGroup set by bindGroup, which decides the selection; until bindGroup is called, clicks
 * do nothing. setSelected calls onSelectedChanged only when the state actually changes.
 */
package com.wellevex.platform.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.wellevex.platform.R;

public abstract class SelectorView extends FrameLayout implements View.OnClickListener {
    private String selectorTag;
    private String groupTag;
    private SelectorGroup group;

    public SelectorView(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * The single constructor passes null, so the selector tag starts as "default tag" until
     * setSelectorTag changes it.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WellevexSelector);
            int tag = ta.getResourceId(R.styleable.WellevexSelector_tag, 0);
            this.selectorTag = context.getString(tag);
            applyAttributes(ta);
            ta.recycle();
        }else {
            this.selectorTag = "default tag";
        }
        // createView runs before any subclass field initializers, so an override must not depend
        // on them.
        addView(createView(), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(this);

    }

    protected abstract View createView();

    public void applyAttributes(TypedArray ta) {
    }

    protected abstract void onSelectedChanged(boolean selected);


    public String getGroupTag() {
        return groupTag;
    }

    public void setSelectorTag(String selectorTag) {
        this.selectorTag = selectorTag;
    }

    public String getSelectorTag() {
        return this.selectorTag;
    }

    @Override
    public void onClick(View v) {
        if (this.group != null) {
            group.handleClick(this);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // The old state is read before super updates it; calling setSelected(true) on an already
        // selected view does not run the hook.
        boolean origin = isSelected();
        super.setSelected(selected);
        if (origin != selected) {
            onSelectedChanged(selected);
        }
    }

    /**
     * Returns this for chaining. Until this call, getGroupTag returns null and clicks are not
     * forwarded.
     */
    public SelectorView bindGroup(String tag, SelectorGroup grow) {
        this.group = grow;
        this.groupTag = tag;
        return this;
    }

}
