/*
 * Combines an app identifier and a device token by XOR, and encodes the result with a 16-bit
 * parameter as four bytes.
 */
package com.pelbera.digitalhealth.dialoqsdk.data.bleservice;

import com.pelbera.digitalhealth.dialoqsdk.ByteArray;

class Token {
    private final int appIdentifier;
    private final int randomToken;
    private final int token;

    Token(int appIdentifier, int randomToken) {
        this.appIdentifier = appIdentifier;
        this.randomToken = randomToken;
        this.token = randomToken ^ appIdentifier;
    }

    /**
     * Low byte first: token low, token high, parameter low, parameter high; bits above 16 are
     * dropped.
     */
    ByteArray withParameter(int parameter) {
        return ByteArray.of(new int[]{token & 0xFF})
                .concat(ByteArray.of(new int[]{(token >> 8) & 0xFF}))
                .concat(ByteArray.of(new int[]{parameter & 0xFF}))
                .concat(ByteArray.of(new int[]{(parameter >> 8) & 0xFF}));
    }

    int getRandomToken() {
        return randomToken;
    }

    int getToken() {
        return token;
    }
}
