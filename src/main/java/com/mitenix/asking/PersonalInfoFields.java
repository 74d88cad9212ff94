/*
 * Holds three parallel arrays in which index i gives a field's key, its label string resource and
 * its hint string resource.
 */
package com.mitenix.asking;

public class PersonalInfoFields {

    public final String[] fieldKeys = { "name", "gender", "birthyear", "birthdate", "email", "phone", "address" };
    public final int[] fieldLabelIds = {
            R.string.name,
            R.string.gender,
            R.string.birthyear,
            R.string.birthdate,
            R.string.email,
            R.string.phone,
            R.string.address };
    public final int[] fieldHintIds = {
            R.string.name_field,
            R.string.gender_field,
            R.string.birth_year_field,
            R.string.birth_date_field,
            R.string.email_field,
            R.string.phone_field,
            R.string.address_field };

    public PersonalInfoFields() {

    }

    /**
     * Linear, case-sensitive search of the keys: "email" sits at index 4 and yields
     * R.string.email, while an unknown or null key yields -1.
     */
    public int getLabelResId(String fieldKey) {
        for(int i=0; i<fieldKeys.length; i++) {
            if(fieldKeys[i].equals(fieldKey)) {
                return fieldLabelIds[i];
            }
        }
        return -1;
    }
}
