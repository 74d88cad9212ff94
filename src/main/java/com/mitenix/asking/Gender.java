/*
 * Maps integer gender codes to constants through a lookup table that is built once when the enum
 * loads.
 */
package com.mitenix.asking;

import java.util.HashMap;
import java.util.Map;

/**
 * Respondent gender, with the integer codes stored in the "gender" answers.
 */
public enum Gender {

    UNKNOWN(0),
    MALE(1),
    FEMALE(2);

    private static final Map<Integer, Gender> map = new HashMap<Integer, Gender>();

    static {
        // Filled from values(), so a new constant needs only its code; two constants sharing a
        // code would leave the later one in the map.
        for (Gender gender : values())
            map.put(gender.intValue, gender);
    }

    private int intValue;

    Gender(int intValueIn) {
        this.intValue = intValueIn;
    }

    /**
     * Any code that does not belong to a constant gives UNKNOWN, never null.
     */
    public static Gender getGenderType(int intIn) {
        Gender gender = map.get(intIn);
        return gender != null ? gender : UNKNOWN;
    }

    public static Integer getValue(Gender gender) {
        // gender must not be null.
        return gender.intValue;
    }
}
