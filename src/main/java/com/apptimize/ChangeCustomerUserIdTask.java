/*
 * Stores the new customer user id for later setups and, when an SDK is running, passes the id on
 * to it.
 */
package com.apptimize;

/** Sets the customer user id: the next setup starts with it, the running SDK enrolls the tests anew. */
final class ChangeCustomerUserIdTask extends BaseTask {
    final QueueCustomerUserIdTask owner;

    ChangeCustomerUserIdTask(QueueCustomerUserIdTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Apptimize.customerUserId = owner.customerUserId;
        // When there is no sdk yet, only the static field changes.
        if (Apptimize.sdk != null) {
            Apptimize.sdk.changeUserId(owner.customerUserId);
        }
    }
}
