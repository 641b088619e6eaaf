package com.apptimize;

/** Sets the customer user id: the next setup starts with it, the running SDK enrolls the tests anew. */
final class sg extends BaseTask {
    final sc owner;

    sg(sc owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Apptimize.C = owner.customerUserId;
        if (Apptimize.B != null) {
            Apptimize.B.a(owner.customerUserId);
        }
    }
}
