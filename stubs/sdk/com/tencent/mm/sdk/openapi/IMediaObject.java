// Stand-in for the WeChat SDK's media object (com.tencent.mm.sdk.openapi.IMediaObject): writes
// its fields into the intent sendReq hands to WeChat.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public interface IMediaObject {
	void serialize(Bundle b);
}
