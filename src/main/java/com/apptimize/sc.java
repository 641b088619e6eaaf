package com.apptimize;

final class sc extends BaseTask {
    
    sc(String customerUserId) {
        this.customerUserId = customerUserId;
    }
    
    @Override
    public void run() {
        h5.g(new sg(this));
    }
    
    final String customerUserId;
}
