package com.apptimize;

final class s6 extends BaseTask {
    @Override
    public void run() {
        Apptimize.tasks.enqueue(new si(this));
    }
}
