/*
 * Builds the SdkManager from the application context and from the class loader of the second
 * context. It then publishes the manager through the shared AtomicReference, so other threads can
 * read it once it is set.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class ManagerInitTask extends BaseTask {
    final Context appCtx;
    final Context ctx;
    final AtomicReference managerReference;

    ManagerInitTask(Context appCtx, Context ctx, AtomicReference managerReference) {
        this.appCtx = appCtx;
        this.ctx = ctx;
        this.managerReference = managerReference;
    }

    @Override
    public void run() {
        // appCtx must be an Application; any other Context throws ClassCastException here, and the
        // reference stays unset.
        managerReference.set(new SdkManager((Application) appCtx, ctx.getClassLoader()));
    }
}
