// Stand-in for the Renren SDK's user-info request (com.renren.mobile.rmsdk.user.GetUserInfoRequest):
// the user and the wanted fields (type).
package com.renren.mobile.rmsdk.user;

import com.renren.mobile.rmsdk.core.base.RequestBase;

public class GetUserInfoRequest extends RequestBase<GetUserInfoResponse> {
	private long mUid;

	public void setUid(long uid) {
		mUid = uid;
	}

	public long getUid() {
		return mUid;
	}

	/** The fields wanted; the stand-in always answers with the pictures. */
	public void setType(int type) {
	}
}
