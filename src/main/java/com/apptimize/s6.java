package com.apptimize;

final class s6 extends qk {
    @Override
    public void run() {
        h5.d(new si(this));
    }
}
