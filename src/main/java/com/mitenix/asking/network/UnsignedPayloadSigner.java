/*
 * Signs S3 requests with Signature Version 4 without hashing the body, encoding the path once
 * rather than twice.
 */
package com.mitenix.asking.network;

import com.amazonaws.Request;
import com.amazonaws.auth.AWS4Signer;

class UnsignedPayloadSigner extends AWS4Signer {
    public UnsignedPayloadSigner() {
        super(false);
    }

    @Override
    protected String calculateContentHash(Request<?> request) {
        return "UNSIGNED-PAYLOAD";
    }
}
