// Stand-in for the WeChat SDK's request base (com.tencent.mm.sdk.openapi.BaseReq): its command
// type and transaction, written into the intent sendReq hands to WeChat.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class BaseReq {
	public String transaction;
	private final int mType;

	BaseReq(int type) {
		mType = type;
	}

	public int getType() {
		return mType;
	}

	void toBundle(Bundle b) {
		b.putInt(IWXAPI.EXTRA_COMMAND_TYPE, mType);
		b.putString(IWXAPI.EXTRA_TRANSACTION, transaction);
	}
}
