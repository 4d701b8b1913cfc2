// Stand-in for the Renren SDK's annotation naming a response field's JSON key
// (com.renren.mobile.rmsdk.core.json.JsonProperty).
package com.renren.mobile.rmsdk.core.json;

public @interface JsonProperty {
	String value();
}
