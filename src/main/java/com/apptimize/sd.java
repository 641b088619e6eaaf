package com.apptimize;

final class sd extends BaseTask {
    
    sd(boolean setupAgain) {
        this.setupAgain = setupAgain;
    }
    
    @Override
    public void run() {
        Apptimize.tasks.enqueue(new s5(this));
    }
    
    final boolean setupAgain;
}
