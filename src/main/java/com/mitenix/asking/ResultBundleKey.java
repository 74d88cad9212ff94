/*
 * Three survey kinds, chosen by AppUtils.getResultBundleKey from status bits.
 */
package com.mitenix.asking;

/**
 * Kind of a survey by its status bits, kept in survey row maps under BUNDLE_ID.
 */
public enum ResultBundleKey {
    DRAFT,
    PUBLIC,
    FRIEND,

    ;

    public static String BUNDLE_ID = ResultBundleKey.class.getSimpleName();
}
