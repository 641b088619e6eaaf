/*
 * A task that, when run, gives the new index to the info's node if that node is a ViewTargetItem;
 * nodes of other kinds keep their position.
 */
package com.apptimize;

/** An adapter bound an item to another position: its node follows before the scheduled refresh. */
class ItemEvent extends BaseTask {
    private final ItemListener listener;
    private final Object item;
    private final int index;
    private final ItemInfo info;

    ItemEvent(ItemListener listener, Object item, int index, ItemInfo info) {
        this.listener = listener;
        this.item = item;
        this.index = index;
        this.info = info;
    }

    @Override
    public void run() {
        // instanceof is false for null, so a null node is skipped as well.
        if (info.node instanceof ViewTargetItem) {
            ((ViewTargetItem) info.node).setPosition(index);
        }
    }
}
