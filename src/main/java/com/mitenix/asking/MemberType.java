/*
 * Membership tiers, each carrying an int code returned by intValue; Unknown uses -1.
 */
package com.mitenix.asking;

public enum MemberType {

	MemberTypeUnknown(-1),
	MemberTypeFree(0),
	MemberTypePro(1),
	MemberTypePrime(2);

	private int m_IntValue;
	
	MemberType(int _IntValue) {
		this.m_IntValue = _IntValue;
	}
	
	public int intValue() {
		return this.m_IntValue;
	}
}
