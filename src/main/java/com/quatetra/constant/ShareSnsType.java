/*
 * Bit flags for sharing to several networks at once, combined with OR and tested by the has
 * methods.
 */
package com.quatetra.constant;

public class ShareSnsType {
	/*
	分享的sns类型
	1微博4QQ2人人 （可以用或操作同时分享多个sns）
	*/
	public static final int shareWeibo = 1;
	public static final int shareRenren = 2;
	public static final int shareQQ = 4;
	
	public static boolean hasWeibo(int share_sns_type){
		// Example: 5 (1|4) gives true for hasWeibo and hasQQ, false for hasRenren.
		return (share_sns_type & shareWeibo) > 0;
	}
	public static boolean hasRenren(int share_sns_type){
		return (share_sns_type & shareRenren) > 0;
	}
	public static boolean hasQQ(int share_sns_type){
		return (share_sns_type & shareQQ) > 0;
	}
}
