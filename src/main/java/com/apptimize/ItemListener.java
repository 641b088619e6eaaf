/*
 * Looks up a changed item. If it is known, posts an ItemEvent with its index and info to the
 * dispatcher's main handler and schedules the updater. Unknown items are ignored.
 */
package com.apptimize;

class ItemListener implements ItemVisitor {
    final Dispatcher dispatcher;

    ItemListener(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void onItemChanged(Object item, int index) {
        ItemInfo itemInfo = this.dispatcher.itemLookup.find(item);
        if (itemInfo != null) {
            this.dispatcher.mainHandler.post(new ItemEvent(this, item, index, itemInfo));
            this.dispatcher.updater.schedule();
        }
    }
}
