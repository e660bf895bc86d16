/*
 * Tracks the most recent item per group tag and applies a click policy to items bound to it. A
 * click reaches onItemClick, which runs the strategy chosen by setMode and then records the item
 * as its group's current one. Single mode clears the previously recorded item of that group before
 * selecting the clicked one. Toggle mode flips the clicked item.
 */
package com.wellevex.nosdk.widget.selector;

import java.util.HashMap;

/**
 * 分组器，管理 SelectorItem 的选中状态，实现单选、复选
 */

public class SelectorGroup {

    /**
     * Stays null until setMode gets 1 or 2. Until then, clicks only record the item without
     * changing its state.
     */
    private SelectionStrategy strategy;
    public interface SelectionStrategy {
        void apply(SelectorItem item, SelectorGroup group, SelectionListener selectionListener);
    }
    private SelectionListener selectionListener;

    public interface SelectionListener {
        void onSelectionChanged(String groupTag, String selectorTag, boolean selected);
    }
    // 内部保存所有形态下的选中Item，便于管理
    private HashMap<String, SelectorItem> selectedItems = new HashMap<>();

    /**
     * The strategy must run before put. Single mode's deselectOthers reads the previous entry,
     * which put then replaces. The item is recorded even when toggle mode just deselected it, so
     * getItem may return an unselected item.
     */
    void onItemClick(SelectorItem item) {
        if (strategy != null) {
            strategy.apply(item, this, selectionListener);
        }
        selectedItems.put(item.getGroupTag(), item);
    }

    // 选择模式：1 单选，2 多选；如果不设置，默认不应用任何逻辑
    public void setMode(int mode) {
        // Values other than 1 and 2 leave any earlier strategy in place instead of clearing it.
        switch (mode) {
            case 1 :
                strategy = new SingleSelectStrategy();
                break;
            case 2 :
                strategy = new ToggleStrategy();
                break;
            default:
                break;
        }
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    //获取分组下选中Item
    public SelectorItem getItem(String group) {
        return selectedItems.get(group);
    }
    //内部实现选中
    public void select(boolean selected, SelectorItem item) {
        // Deselecting does not remove the group's entry. Only selecting updates it.
        if (item == null) return;

        if (selected) {
            selectedItems.put(item.getGroupTag(), item);
        }
        item.setSelected(selected);

        if (selectionListener != null) {
            selectionListener.onSelectionChanged(item.getGroupTag(), item.getSelectorTag(), selected);
        }
    }
    //在Group中取消其他选中
    private void deselectOthers(SelectorItem currentItem) {
        // Calls setSelected directly, so the listener is not told about this deselection. If the
        // recorded item is the clicked one, it goes false then true, and its onSelectionChanged
        // fires twice.
        SelectorItem selectorItem = getItem(currentItem.getGroupTag());
        if (selectorItem != null) {
            selectorItem.setSelected(false);
        }
    }

    // 单选策略
    private class SingleSelectStrategy implements  SelectionStrategy {

        /**
         * Both strategies ignore the group and listener parameters and act through the enclosing
         * instance.
         */
        @Override
        public void apply(SelectorItem item, SelectorGroup group, SelectionListener selectionUpdater) {
            deselectOthers(item);
            select(true, item);
        }
    }
    // 多选策略
    private class ToggleStrategy implements SelectionStrategy {

        @Override
        public void apply(SelectorItem item, SelectorGroup group, SelectionListener selectionUpdater) {

            boolean currentSelected = item.isSelected();
            select(!currentSelected, item);
        }
    }
}
