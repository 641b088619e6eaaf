package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class sf extends BaseTask {
    
    sf(AtomicReference returnValue) {
        this.returnValue = returnValue;
    }
    
    @Override
    public void run() {
        this.returnValue.set(Apptimize.y.getClock());
    }
    
    final AtomicReference returnValue;
}
