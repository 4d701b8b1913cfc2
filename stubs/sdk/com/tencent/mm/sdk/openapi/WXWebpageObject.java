// Stand-in for the WeChat SDK's web page object (com.tencent.mm.sdk.openapi.WXWebpageObject).
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class WXWebpageObject implements IMediaObject {
	public String webpageUrl;

	@Override
	public void serialize(Bundle b) {
		b.putString("wx_webpage_url", webpageUrl);
	}
}
