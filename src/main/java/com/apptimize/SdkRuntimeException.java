/*
 * Unchecked exception, built either empty or wrapping a cause.
 */
package com.apptimize;

public class SdkRuntimeException extends RuntimeException {

	public SdkRuntimeException() {
		super();
	}

	public SdkRuntimeException(Throwable ex) {
		super(ex);
	}
}
