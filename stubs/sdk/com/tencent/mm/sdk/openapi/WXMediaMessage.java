// Stand-in for the WeChat SDK's message (com.tencent.mm.sdk.openapi.WXMediaMessage): title,
// description, thumbnail (JPEG bytes) and the media object.
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

public class WXMediaMessage {
	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage(IMediaObject object) {
		mediaObject = object;
	}

	public void setThumbImage(Bitmap bmp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
		thumbData = out.toByteArray();
	}

	void toBundle(Bundle b) {
		b.putString("wx_title", title);
		b.putString("wx_description", description);
		b.putByteArray("wx_thumb_data", thumbData);
		mediaObject.serialize(b);
	}
}
