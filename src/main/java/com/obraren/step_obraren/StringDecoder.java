package com.obraren.step_obraren;

/**
 * The code's own string hiding: nothing is decoded, a string is handed back as it is given.
 */
public final class StringDecoder {
    /**
     * Returns its argument unchanged, null included.
     */
    public static String decode(String value) {
        return value;
    }
}
