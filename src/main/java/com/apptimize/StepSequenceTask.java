/*
 * Runs the bridge's ten steps in fixed order. If the task's active flag is set, it then sets the
 * shared static toggle to the opposite of its value before the steps.
 */
package com.apptimize;

class StepSequenceTask extends BaseTask {
    final AttributeBridge attributeBridge;

    StepSequenceTask(AttributeBridge attributeBridge) {
        this.attributeBridge = attributeBridge;
    }

    @Override
    public void run() {
        // This is read before the steps, so the flip starts from the starting value even if a step
        // changes the toggle.
        boolean prevToggle = AttributeBridge.toggle;
        attributeBridge.stepOne();
        attributeBridge.stepTwo();
        attributeBridge.stepThree();
        attributeBridge.stepFour();
        attributeBridge.stepFive();
        attributeBridge.stepSix();
        attributeBridge.stepSeven();
        attributeBridge.stepEight();
        attributeBridge.stepNine();
        attributeBridge.stepTen();
        if (active) {
            AttributeBridge.toggle = !prevToggle;
        }
    }
}
