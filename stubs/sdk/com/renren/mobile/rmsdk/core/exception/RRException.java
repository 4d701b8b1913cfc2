// Stand-in for the Renren SDK's exception (com.renren.mobile.rmsdk.core.exception.RRException).
package com.renren.mobile.rmsdk.core.exception;

public class RRException extends Exception {
	public RRException(String message) {
		super(message);
	}
}
