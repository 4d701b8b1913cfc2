/*
 * Flags for whether a feed item has a like (1) or not (0).
 */
package com.quatetra.constant;

public class FeedSupType {
	public static final int NO_SUP = 0;
	public static final int HAS_SUP = 1;
}
