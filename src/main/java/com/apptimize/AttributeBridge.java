/*
 * Keeps the ExperimentManager that attribute setters act on, along with ten setup stages whose
 * bodies are empty, so running them in any order leaves all state as it was.
 */
package com.apptimize;

/**
 * Sets attributes on the ExperimentManager through AttributeSetterHandler proxies, one per
 * (namespace, attribute). Its setup runs in ten stages (StepSequenceTask); what each stage set up
 * is not known, so the stages do nothing.
 */
class AttributeBridge {
    static final String TAG = AttributeBridge.class.getSimpleName();

    // Opaque control-flow flag; always false
    static boolean toggle = false;

    /**
     * Fixed at construction; the bridge never swaps in another manager.
     */
    final ExperimentManager target;

    AttributeBridge(ExperimentManager target) {
        this.target = target;
    }

    void stepOne() {
    }

    void stepTwo() {
    }

    void stepThree() {
    }

    void stepFour() {
    }

    void stepFive() {
    }

    void stepSix() {
    }

    void stepSeven() {
    }

    void stepEight() {
    }

    void stepNine() {
    }

    void stepTen() {
    }
}
