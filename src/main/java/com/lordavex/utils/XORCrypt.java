package com.lordavex.utils;

/**
 * Decoder of the billing key table (Scorp.getNumericTable()). The table is not decoded in this
 * build: decrypt returns null, so IabHelper gets no public key and accepts no purchase
 * signature.
 */
public final class XORCrypt {

    private XORCrypt() {
    }

    public static String decrypt(int[] data) {
        return null;
    }
}
