/*
 * Sets whether an executor's idle core threads may end after the keep-alive time, as
 * ThreadPoolExecutor defines it.
 */
package com.apptimize;

import java.util.concurrent.ThreadPoolExecutor;

class ThreadPoolHelper
{
    public static void setCoreTimeout(final ThreadPoolExecutor threadPoolExecutor, final boolean allowCoreThreadTimeOut) {
        threadPoolExecutor.allowCoreThreadTimeOut(allowCoreThreadTimeOut);
    }
}
