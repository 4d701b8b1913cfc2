/*
 * Codes naming the social network used to log in.
 */
package com.quatetra.constant;

public class LoginSnsType {
	public static final int LoginWeibo = 1;
	public static final int LoginRenren = 2;
	public static final int LoginQQ = 3;
}
