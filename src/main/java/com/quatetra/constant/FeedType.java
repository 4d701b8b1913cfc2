/*
 * Integer codes selecting which kind of feed to load, from counts to relationship activity.
 */
package com.quatetra.constant;

public class FeedType {
	public static final int SNS_CNT = 1;	/* 数量 */
	public static final int SELF = 2;			/* 个人 */
	public static final int OTHER = 3;		/* 他人 */
	public static final int THEME = 4;		/* 主题作品 */
	public static final int SNS = 5;			/* 关系动态 */
}
