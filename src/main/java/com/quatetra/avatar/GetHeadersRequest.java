/*
 * Declares the "photos.getHead" request; the SDK annotations map both fields to optional
 * parameters, user_ids set through setUserIds and head_url_switch sent as 6.
 */
package com.quatetra.avatar;

import com.renren.mobile.rmsdk.core.annotations.OptionalParam;
import com.renren.mobile.rmsdk.core.annotations.RestMethodName;
import com.renren.mobile.rmsdk.core.base.RequestBase;

@RestMethodName("photos.getHead")
public class GetHeadersRequest extends RequestBase<GetHeadersResponse>{
	@OptionalParam("user_ids")
	public String user_ids;
	
	@OptionalParam("head_url_switch")
	private int head_url_switch = 6;

	public void setUserIds(String ids){
		user_ids = ids;
	}
	
}
