/*
 * A task that, each time it runs, hands its owner's ActivityTracker an ActivityResumeListener
 * built on itself; requestImage runs it after every new URI.
 */
package com.apptimize;

/** Sends the images asked for once an activity is shown. */
class ImageListenerCallback extends BaseTask {
    final ImageListener owner;

    ImageListenerCallback(ImageListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.tracker.runWithActivity(new ActivityResumeListener(this));
    }
}
