// Stand-in for the WeChat SDK's image object (com.tencent.mm.sdk.openapi.WXImageObject).
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class WXImageObject implements IMediaObject {
	public byte[] imageData;
	public String imageUrl;

	@Override
	public void serialize(Bundle b) {
		b.putByteArray("wx_image_data", imageData);
		b.putString("wx_image_url", imageUrl);
	}
}
