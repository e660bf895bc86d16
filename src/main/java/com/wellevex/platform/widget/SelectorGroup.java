/*
 * Coordinates clicks from the SelectorViews bound to it and remembers one view per group tag. Each
 * click goes to the handler chosen by setMode. Replace mode deselects the remembered view for that
 * tag and selects the clicked one, while toggle mode flips the clicked view. The listener hears
 * every select call, with the group and selector tags. With no mode set, a click only records the
 * view.
 */
package com.wellevex.platform.widget;

import java.util.HashMap;

public class SelectorGroup {


    private ClickHandler clickHandler;
    private OnSelectListener listener;
    /**
     * Group tag to the last clicked or selected view; a later view with the same tag overwrites
     * the earlier one.
     */
    private HashMap<String, SelectorView> selectors = new HashMap<>();

    void handleClick(SelectorView selectorView) {
        if (clickHandler != null) {
            clickHandler.handle(selectorView, this, listener);
        }
        // Stored after the handler runs, so deselectCurrent still finds the previous view; in
        // toggle mode a view is recorded even when the click deselected it.
        selectors.put(selectorView.getGroupTag(), selectorView);
    }

    // 1: only one selected view per group tag, 2: each click toggles the view
    public void setMode(int mode) {
        // Values other than 1 and 2 leave the current handler as it was.
        switch (mode) {
            case 1:
                clickHandler = new ReplaceHandler();
                break;
            case 2:
                clickHandler = new ToggleHandler();
                break;
        }
    }

    public void setListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public SelectorView getSelector(String groupTag) {
        return selectors.get(groupTag);
    }

    public interface ClickHandler {
        void handle(SelectorView view, SelectorGroup group, OnSelectListener listener);
    }

    public interface OnSelectListener {
        void onSelected(String groupTag, String selectTag, boolean selected);
    }

    private class ReplaceHandler implements ClickHandler {

        @Override
        public void handle(SelectorView view, SelectorGroup group, OnSelectListener listener) {
            // The old view is deselected with setSelected directly, so the listener is not told.
            // Clicking the already selected view deselects it and then selects it again, and the
            // listener receives selected true.
            deselectCurrent(view);
            select(true, view);
        }
    }

    /**
     * A null view is ignored. Only a selection updates the map, so deselecting leaves the
     * remembered entry in place.
     */
    public void select(boolean select, SelectorView view) {
        if (view == null) {
            return;
        }
        if (select) {
            selectors.put(view.getGroupTag(), view);
        }
        view.setSelected(select);
        if (listener != null) {
            listener.onSelected(view.getGroupTag(), view.getSelectorTag(), select);
        }
    }

    private class ToggleHandler implements ClickHandler {

        @Override
        public void handle(SelectorView view, SelectorGroup group, OnSelectListener listener) {
            // Flips the current state, so two clicks return the view to where it started, and each
            // click notifies the listener.
            boolean selected = view.isSelected();
            select(!selected, view);
        }
    }

    private void deselectCurrent(SelectorView view) {
        SelectorView current = getSelector(view.getGroupTag());
        if (current != null) {
            current.setSelected(false);
        }
    }
}
