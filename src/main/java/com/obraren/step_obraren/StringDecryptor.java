package com.obraren.step_obraren;

/**
 * The code's own string hiding: nothing is decrypted, a string is handed back as it is given.
 */
public final class StringDecryptor {
    /**
     * Returns its argument unchanged, null included.
     */
    public static String decrypt(String value) {
        return value;
    }
}
