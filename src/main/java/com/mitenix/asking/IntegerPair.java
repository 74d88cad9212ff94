/*
 * Creates IntegerPair instances only through the static of factory method.
 */
package com.mitenix.asking;

public class IntegerPair {

	private IntegerPair(Integer first, Integer second) {
		
	}
	
	public static IntegerPair of(Integer first, Integer second) {
		return new IntegerPair(first, second);
	}
}
