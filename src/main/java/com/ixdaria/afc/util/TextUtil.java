package com.ixdaria.afc.util;

/**
 * The string helpers of StringUtil under the name these callers use.
 */
public class TextUtil extends StringUtil {

    /**
     * The hash of a password as logs show it in place of the password.
     */
    public static String getChecksum(String password) {
        try {
            return PasswordHasher.hash(password);
        } catch (java.security.NoSuchAlgorithmException e) {
            return "";
        }
    }
}
