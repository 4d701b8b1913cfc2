// Stand-in for the Renren SDK's user-info response (com.renren.mobile.rmsdk.user.GetUserInfoResponse):
// the user's picture URLs.
package com.renren.mobile.rmsdk.user;

import com.renren.mobile.rmsdk.core.base.ResponseBase;

public class GetUserInfoResponse extends ResponseBase {
	private final String mMainUrl;
	private final String mHeadUrl;

	public GetUserInfoResponse(String mainUrl, String headUrl) {
		mMainUrl = mainUrl;
		mHeadUrl = headUrl;
	}

	public String getMainUrl() {
		return mMainUrl;
	}

	public String getHeadUrl() {
		return mHeadUrl;
	}
}
