/*
 * Defines the Runnable that every SDK task extends, using the task's class name as its name.
 */
package com.apptimize;

/**
 * A unit of SDK work run on a thread the SDK chooses.
 */
public abstract class BaseTask implements Runnable {

    // Opaque control-flow flags read by the tasks; always false, never set in live code.
    static boolean debugMode = false;
    static boolean toggle = false;
    static boolean flag = false;
    static boolean flowFlag = false;
    static boolean state = false;
    static boolean active = false;

    @Override
    public abstract void run();

    /**
     * Uses the simple name of the runtime class, so a subclass such as ChangeNotifier reports
     * "ChangeNotifier" without overriding this method.
     */
    public String getName() {
        return getClass().getSimpleName();
    }
}
