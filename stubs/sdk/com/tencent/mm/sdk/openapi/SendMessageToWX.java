// Stand-in for the WeChat SDK's send-message request (com.tencent.mm.sdk.openapi.SendMessageToWX):
// command type 2; the scene and message go into the intent as "wx_scene" and the message's extras.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class SendMessageToWX {

	public static class Req extends BaseReq {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;

		public Req() {
			super(2);
		}

		@Override
		void toBundle(Bundle b) {
			super.toBundle(b);
			b.putInt("wx_scene", scene);
			message.toBundle(b);
		}
	}
}
