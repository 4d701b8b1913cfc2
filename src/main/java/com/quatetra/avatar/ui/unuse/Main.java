/*
 * Prints "A" to standard output when run as a plain Java program.
 */
package com.quatetra.avatar.ui.unuse;

public class Main{
	public static void main(String[] args) {
		System.out.println("A");
	}
}
