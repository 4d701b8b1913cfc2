/*
 * Holds the "count" and "url_list" fields of the reply, which the SDK's JsonProperty annotations
 * fill; the URL list stays one string.
 */
package com.quatetra.avatar;

import com.renren.mobile.rmsdk.core.base.ResponseBase;
import com.renren.mobile.rmsdk.core.json.JsonProperty;

public class GetHeadersResponse extends ResponseBase{
	
	@JsonProperty(value="count")
    public  int count;
    	
	@JsonProperty(value="url_list")
	public String url_list;
	
}
