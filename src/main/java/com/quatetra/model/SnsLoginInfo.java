/*
 * Holds the user's logins on Weibo, Renren and QQ, with the number of platforms logged in.
 */
package com.quatetra.model;

import android.text.TextUtils;

public class SnsLoginInfo {
	public String getSingleSnsNick(){
		// Returns a uid, not a nick, checking Weibo first, then Renren, then QQ. If all are empty
		// it returns the literal string "null".
		if(!TextUtils.isEmpty(weiboUid)) return weiboUid;
		else if(!TextUtils.isEmpty(renrenUid)) return renrenUid;
		else if(!TextUtils.isEmpty(qqUid)) return qqUid;
		else return "null";
	}
	public String weibo_nick;
	public String weiboUid;
	public String renrenUid;
	public String renren_nick;
	public int cnt;//登录平台数
	public String qqUid;
	public String qq_nick;
}
