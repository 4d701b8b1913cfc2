/*
 * WeChat share targets: 2 sends to a friend, 3 to moments.
 */
package com.quatetra.constant;

public class ShareWxType {
	public static final int TYPE_WX_FRIEND = 2; /*好友*/
	public static final int TYPE_WX_MOMENT = 3; /*朋友圈*/
}
