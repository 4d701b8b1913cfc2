// Stand-in for the Renren SDK's annotation naming a request's REST method
// (com.renren.mobile.rmsdk.core.annotations.RestMethodName).
package com.renren.mobile.rmsdk.core.annotations;

public @interface RestMethodName {
	String value();
}
