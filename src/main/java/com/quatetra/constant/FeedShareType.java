/*
 * Integer flags marking whether a feed item is shared (1) or not (0).
 */
package com.quatetra.constant;

public class FeedShareType {
	public static final int NO_SHARE = 0;
	public static final int SHARE = 1;
}
