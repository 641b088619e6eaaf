/*
 * Intercepts fetches. When the batch is a VariantStore, the store is visited with a capture
 * handler wrapping an AtomicReference, and whatever the reference then holds, possibly null, goes
 * to the sink before the task runs; any other batch, and each prefetch, just runs the task.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

public class RequestInterceptor implements LifecycleListener {
    SdkParametersManager sink;
    public static boolean enabled;

    public RequestInterceptor(SdkParametersManager sink) {
        super();
        this.sink = sink;
    }

    @Override
    public void fetch(ImageBatch map, BaseTask task) {
        if((map instanceof VariantStore)) {
            AtomicReference<Object> collector = new AtomicReference<Object>();
            ((VariantStore)map).accept(new CaptureHandler(new InterceptCallback(this, collector)));
            this.sink.update(collector.get());
        }

        task.run();
    }

    @Override
    public void prefetch(ImageBatch map, BaseTask task) {
        task.run();
    }
}
