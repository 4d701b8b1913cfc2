/*
 * Parameters for a share action. The nested classes hold the integer codes for where to share,
 * which fields are editable, and which WeChat object kind to build.
 */
package com.quatetra.model;

public class ShareRequest {
	
	/**
	 * Codes for the type field.
	 */
	public class ShareType {
		public static final int SNS = 0;
		public static final int WX_FRIEND = 1;
		public static final int WX_MOMENTS = 2;
		public static final int ALBUM = 3;
	}
	
	/**
	 * Codes for the edit field.
	 */
	public class ShareEditType {
		public static final int DEFAULT = 0;
		public static final int EDIT_TITLE = 1;
		public static final int EDIT_MSG = 2;
	}
	
	/**
	 * Codes for wx_type.
	 */
	public class ShareWXType {
		public static final int WXImageObject = 1;
		public static final int WXMusicObject = 2;
		public static final int WXTextObject = 3;
		public static final int WXVideoObject = 4;
		public static final int WXWebpageObject = 5;
		public static final int WXAppExtendObject = 6;
		public static final int WXEmojiObject = 7;
		public static final int WXFileObject = 8;
	}

	/**
	 * The default of -1 matches none of the ShareType codes, so it marks the value as unset.
	 */
	public int type = -1;
	//公共参数
	public int wx_type = -1;//微信分享类型
	public String title = null;//WebpageObject:标题
	public String msg = null;
	public String pic_url = null;//图片网址
	public String link = null;//WebpageObject:链接
	public int edit = -1;//编辑
	public String file_name = null;
}
