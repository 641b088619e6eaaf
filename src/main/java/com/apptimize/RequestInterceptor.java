package com.apptimize;

public class RequestInterceptor implements LifecycleListener {
    SdkParametersManager sink;
    public static boolean enabled;

    public RequestInterceptor(SdkParametersManager sink) {
        super();
        this.sink = sink;
    }

    @Override
    public void interceptRequest(ImageBatch map, BaseTask task) {
        if((map instanceof VariantStore)) {
            ValueCollector collector = ValueCollector.create();
            ((VariantStore)map).accept(new CaptureHandler(new InterceptCallback(this, collector)));
            this.sink.update(collector.getValue());
        }

        task.run();
    }

    @Override
    public void passThrough(ImageBatch map, BaseTask task) {
        task.run();
    }
}
