/*
 * Holds the key algorithm and cipher transformation names, both decoded by StringUtil.decode when
 * the class loads. It also joins byte arrays while tolerating null, and routes string encryption
 * to one shared RsaEncryptor.
 */
package com.ixdaria.afc.util;

public class CipherUtil {

    public final static String keyAlgorithm = StringUtil.decode("+Pjt");
    public final static String cipherTransformation = StringUtil.decode("+Pjtguvs8p783OTU0tPR190=");
    private static RsaEncryptor encryptor = new RsaEncryptor();

    public static byte[] concat(byte[] b1, byte[] b2) {

        // If either array is null the other is returned as is, with no copy made.
        if (b1 == null) {
            if (b2 == null) {
                return null;
            } else {
                return b2;
            }
        }
        if (b2 == null) {
            return b1;
        }

        byte[] rtn = new byte[b1.length + b2.length];
        System.arraycopy(b1, 0, rtn, 0, b1.length);
        System.arraycopy(b2, 0, rtn, b1.length, b2.length);

        return rtn;
    }
    
    public static String encrypt(String value) { return encryptor.encrypt(value); }
    
}
