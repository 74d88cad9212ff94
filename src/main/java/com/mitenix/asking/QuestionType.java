/*
 * Question kinds with int codes, used to convert between codes and constants and to get a
 * localized display name.
 */
package com.mitenix.asking;

import java.util.HashMap;
import java.util.Map;

public enum QuestionType {

	Unknown(-1),
	SingleSelect(0),
	MultiSelect(1),
	TextInput(2),
	DropDown(3),
	Scale(4),
	DateTime(5),
	PersonalInfo(1000),
	Sleeper(2000),
	None(9999);

	/**
	 * Filled once at class initialization from every constant, so lookups by code need no scan.
	 */
	private static final Map<Integer, QuestionType> map = new HashMap<Integer, QuestionType>();

	static {
		for(QuestionType idTemp : values())
			map.put(idTemp.intValue, idTemp);
	}

	private int intValue;

	QuestionType(int intValueIn) {
		this.intValue = intValueIn;
	}
	
	/**
	 * Returns null for a code with no constant: 3 gives DropDown, but 7 gives null.
	 */
	public static QuestionType getQuestionType(int intIn) {
		return map.get(intIn);
	}

	public static int getValue(QuestionType qt) {
		return qt.intValue;
	}

	/**
	 * Needs App.context to be set; Unknown, Sleeper and None all fall to the default and share the
	 * unknown label.
	 */
	public static String stringValueOf(QuestionType qt) {
		switch (qt) {
			case SingleSelect:
				return App.context.getString(R.string.single_choice);
			case MultiSelect:
				return App.context.getString(R.string.multiple_choice);
			case TextInput:
				return App.context.getString(R.string.text_input);
			case DropDown:
				return App.context.getString(R.string.dropdown);
			case Scale:
				return App.context.getString(R.string.scale);
			case DateTime:
				return App.context.getString(R.string.date_time);
			case PersonalInfo:
				return App.context.getString(R.string.personal_info);
			default:
				return App.context.getString(R.string.unknown);
		}
	}
}
