/*
 * Enqueues a ChangeCustomerUserIdTask on Apptimize.tasks and hands itself over, so that task reads
 * the customer user ID stored here.
 */
package com.apptimize;

final class QueueCustomerUserIdTask extends BaseTask {
    
    QueueCustomerUserIdTask(String customerUserId) {
        this.customerUserId = customerUserId;
    }
    
    @Override
    public void run() {
        Apptimize.tasks.enqueue(new ChangeCustomerUserIdTask(this));
    }
    
    final String customerUserId;
}
