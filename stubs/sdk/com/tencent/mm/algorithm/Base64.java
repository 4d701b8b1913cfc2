// Stand-in for the WeChat SDK's Base64 (com.tencent.mm.algorithm.Base64): real decoding, done by
// android.util.Base64. Text that is not Base64 gives null.
package com.tencent.mm.algorithm;

public class Base64 {
	public static byte[] decode(String s) {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
