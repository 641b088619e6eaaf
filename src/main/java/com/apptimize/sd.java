package com.apptimize;

final class sd extends BaseTask {
    
    sd(boolean setupAgain) {
        this.setupAgain = setupAgain;
    }
    
    @Override
    public void run() {
        h5.d(new s5(this));
    }
    
    final boolean setupAgain;
}
