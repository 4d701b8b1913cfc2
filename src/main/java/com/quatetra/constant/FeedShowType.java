/*
 * Feed view modes, with menu and confirmation texts looked up by mode.
 */
package com.quatetra.constant;

public class FeedShowType {
	public static final int FEED_SHOW_ALL = 1;
	public static final int FEED_SHOW_ME = 2;
	public static final int FEED_SHOW_OTHER = 3;
	
	/**
	 * Indexed by mode value: 0 and 1 (show all) hold empty strings, and indices above 3 throw.
	 */
	public static final String[] CONFIRM_MSG = {"", "", "确定要删除该作品？", "确定要举报该内容？"};
	public static final String[] MENU_MSG = {"", "", "删除作品", "举报作品"};
	public static String getMenuMsg(int type){
		return MENU_MSG[type];
	}
	public static String getConfirmMsg(int type){
		return CONFIRM_MSG[type];
	}
}
