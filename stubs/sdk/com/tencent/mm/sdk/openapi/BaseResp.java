// Stand-in for the WeChat SDK's reply base (com.tencent.mm.sdk.openapi.BaseResp).
package com.tencent.mm.sdk.openapi;

public class BaseResp {
	public int errCode;
	public String errStr;
	public String transaction;
	private final int mType;

	BaseResp(int type) {
		mType = type;
	}

	public int getType() {
		return mType;
	}
}
