// Stand-in for the Renren SDK's annotation naming an optional request parameter
// (com.renren.mobile.rmsdk.core.annotations.OptionalParam).
package com.renren.mobile.rmsdk.core.annotations;

public @interface OptionalParam {
	String value();
}
