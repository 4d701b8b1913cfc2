/*
 * Unlock requirements for avatar packs, with tip, button and package texts looked up by
 * requirement code.
 */
package com.quatetra.constant;

public class UnlockType {
	public static final int UNLOCK = 0;
	public static final int INVITE_WEIXIN = 1;
	public static final int INVITE_QQ = 2;
	public static final int SHARE_WEIXIN = 3;
	public static final int SHARE_QQ = 4;
	public static final int INSTALL_APP_1 = 5;
	public static final int INSTALL_APP_2 = 6;
	
	public static final int UNLOCK_MANUAL = 100;
	
	/**
	 * All three arrays are indexed by type, so valid indices run 0 to 6; UNLOCK_MANUAL (100) is
	 * out of range.
	 */
	private static final String[] tipTextArr = {"", "邀请1个微信好友安装头像淘淘就能解锁哦",
			"邀请1个QQ好友安装头像淘淘就能解锁哦", "把我分享到微信朋友圈就能解锁该头像包哦",
			"把我分享到QQ空间就能解锁该头像包哦", "<觅觅>恋爱只需15秒，安装即解锁头像包哦",
			"<觅觅>恋爱只需15秒，安装即解锁头像包哦"};
	private static final String[] btnTextArr = { "", "立即邀请", "立即邀请",
			"立即分享", "立即分享", "立即安装", "立即安装"};
	/**
	 * Only the two install types name a package.
	 */
	private static final String[] packNameArr = { "", "", "", "", "", "com.quatetra.mimi", "com.quatetra.mimi",};
	
	public static String getTipText(int type){
		return tipTextArr[type];
	}
	public static String getBtnText(int type){
		return btnTextArr[type];
	}
	public static String getPackName(int type){
		return packNameArr[type];
	}
	
	/**
	 * Locked means a positive code other than UNLOCK_MANUAL; 0 and 100 both count as unlocked.
	 */
	public static boolean isLock(int lock_type){
		return lock_type > 0 && lock_type != UnlockType.UNLOCK_MANUAL;
	}
}
