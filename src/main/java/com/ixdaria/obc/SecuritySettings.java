package com.ixdaria.obc;

/**
 * The encryption settings a backup set's crypto is made from (BackupSet.createCrypto): the
 * authentication mode ("PWD" takes the account password, "CUSTOM" the key, algorithm, mode and key
 * length given here).
 */
public class SecuritySettings implements Cloneable {
    private String authMode = "";
    private String algorithm = "AES";
    private String mode = "ECB";
    private int keyLength = 128;
    private String key = "";

    public String getAuthMode() {
        return authMode;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getMode() {
        return mode;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public String getKey() {
        return key;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof SecuritySettings))
            return false;
        SecuritySettings s = (SecuritySettings) obj;
        return authMode.equals(s.authMode) && algorithm.equals(s.algorithm) && mode.equals(s.mode)
                && keyLength == s.keyLength && key.equals(s.key);
    }

    public int hashCode() {
        return authMode.hashCode() ^ key.hashCode();
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
