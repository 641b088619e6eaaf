package com.apptimize;

final class sc extends BaseTask {
    
    sc(String customerUserId) {
        this.customerUserId = customerUserId;
    }
    
    @Override
    public void run() {
        Apptimize.tasks.enqueue(new sg(this));
    }
    
    final String customerUserId;
}
