/*
 * Codes for notice kinds: comment, theme avatar and avatar change.
 */
package com.quatetra.constant;

public class NoticeType {
	public final static int COMMENT = 1;
	public final static int THEME_AVATAR = 2;
	public final static int CHANGE_AVATAR = 3;
}
