package com.apptimize;

final class s6 extends BaseTask {
    @Override
    public void run() {
        h5.d(new si(this));
    }
}
