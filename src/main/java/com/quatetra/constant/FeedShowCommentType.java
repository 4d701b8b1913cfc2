/*
 * Codes telling a reply comment (0) apart from a like (100).
 */
package com.quatetra.constant;

public class FeedShowCommentType {
	public static final int REPLY_COMMENT = 0;	/* 回复 */
	public static final int LIKE_COMMENT = 100;	/* 赞 */
}
