/*
 * Maps social network types to the one-letter prefixes on user ids and back.
 */
package com.quatetra.constant;

import android.text.TextUtils;

public class SNSType {
	public static final int TYPE_WEIBO = 1;
	public static final int TYPE_QQ = 2;
	public static final int TYPE_RENREN = 4;
	public static final String WB_PREFIX = "w";
	public static final String QQ_PREFIX = "q";
	public static final String RR_PREFIX = "r";

	/**
	 * Any type other than QQ or Renren, including 0, gets the Weibo prefix.
	 */
	public static String getPrefix(int type) {
		return type == TYPE_QQ ? QQ_PREFIX : (type == TYPE_RENREN ? RR_PREFIX : WB_PREFIX);
	}
	
	public static int getSnsType(String uid){
		int type = 0;
		// A null or empty uid gives 0; a non-empty uid with no known prefix counts as Weibo.
		if(!TextUtils.isEmpty(uid)) {
			type = uid.startsWith(QQ_PREFIX) ? TYPE_QQ : (uid.startsWith(RR_PREFIX) ? TYPE_RENREN : TYPE_WEIBO);
		}
		return type;
	}
}
