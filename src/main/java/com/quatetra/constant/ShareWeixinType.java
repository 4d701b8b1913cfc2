/*
 * WeChat share purposes; -1 marks none, 1 a theme invite.
 */
package com.quatetra.constant;

public class ShareWeixinType {
	
	public static final int Empty = -1;
	public static final int ThemeInvite = 1;/*1是邀请*/
}
