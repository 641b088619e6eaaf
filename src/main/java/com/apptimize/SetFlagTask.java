/*
 * Turns on ConfigManager's force-processing flag when run; the stored state holder is not read.
 */
package com.apptimize;

class SetFlagTask extends BaseTask {
    final StateHolder stateHolder;

    SetFlagTask(StateHolder stateHolder) {
        this.stateHolder = stateHolder;
    }

    @Override
    public void run() {
        ConfigManager.setForceProcessing(true);
    }
}
