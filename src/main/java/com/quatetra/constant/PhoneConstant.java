/*
 * Phone validation state: 0 means not validated, 1 means validated.
 */
package com.quatetra.constant;

public class PhoneConstant {
	public static final int UNVALID = 0;
	public static final int VALID = 1;
}
