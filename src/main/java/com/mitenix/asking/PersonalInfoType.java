/*
 * Personal-info field kinds whose codes 0 to 6 follow the key order in PersonalInfoFields; Unknown
 * is -1.
 */
package com.mitenix.asking;

public enum PersonalInfoType {

	PersonalInfoTypeUnknown(-1),
	PersonalInfoTypeName(0),
	PersonalInfoTypeGender(1),
	PersonalInfoTypeBirthyear(2),
	PersonalInfoTypeBirthdate(3),
	PersonalInfoTypeEmail(4),
	PersonalInfoTypePhone(5),
	PersonalInfoTypeAddress(6);

	private int intValue;

	PersonalInfoType(int intValueIn) {
		this.intValue = intValueIn;
	}
}
