/*
 * Single-method callback through which a caller receives an array of strings.
 */
package com.mitenix.asking.question;

public interface ArrayCallback {
    void onArrayReceived(String[] strings);
}
