/*
 * Registers cipher names with the JCA under the provider name BC, mapping each name or alias to an
 * implementation class name. It also records the implementation Class objects in a private table
 * keyed by service name. All mappings are set in the constructor, so an instance is complete once
 * built.
 */
package com.ixdaria.obc;

import java.security.Provider;
import java.util.Hashtable;

/**
 * JCA/JCE provider that maps the supported cipher algorithms
 * to their implementation classes.
 */
public final class BouncyCastleProvider
    extends Provider
{
	/** Name of the Provider */
	public static String PROVIDER_NAME = "BC";

  /** Description of the Provider */
  private static String DESCRIPTION = "BouncyCastle Security Provider v1.17";

  /** Table containing classes of the service implementations */
  private Hashtable                 classes;

    /**
     * construct a provider instance.
     */
    public BouncyCastleProvider()
    {
        // The version is passed as a double, and callers read it back through Provider.getVersion.
        super(PROVIDER_NAME, 1.17, DESCRIPTION);
        this.classes = new Hashtable(10);

        //
        // Ciphers
        //
        put("Cipher.DESEDE", "com.ixdaria.obc.nv");
        put("Cipher.TWOFISH", "com.ixdaria.obc.lv");
        put("Cipher.AES", "com.ixdaria.obc.fv");
        put("Cipher.RSA", "com.ixdaria.obc.hv");
        put("Cipher.RSA/RAW", "com.ixdaria.obc.hv");
        put("Cipher.RSA/PKCS1", "com.ixdaria.obc.ev");
        put("Cipher.1.2.840.113549.1.1.1", "com.ixdaria.obc.ev");
        put("Cipher.RSA/1", "com.ixdaria.obc.gv");
        put("Cipher.RSA/2", "com.ixdaria.obc.vv");
        put("Cipher.RSA/OAEP", "com.ixdaria.obc.bv");
        put("Cipher.RSA/ISO9796-1", "com.ixdaria.obc.cv");

        // Alias entries point a full transformation name at a base key: RSA/ECB/NOPADDING resolves
        // to RSA and so to hv, and RSA/ECB/PKCS1PADDING resolves to RSA/PKCS1 and so to ev.
        put("Alg.Alias.Cipher.RSA/ECB/NOPADDING", "RSA");
        put("Alg.Alias.Cipher.RSA/ECB/PKCS1PADDING", "RSA/PKCS1");

        // Each entry creates an instance only to take its class. Building the provider therefore
        // runs every implementation's no-argument constructor, and an exception from any of them
        // aborts this constructor.
        classes.put("Cipher.DESEDE", new nv().getClass());
        classes.put("Cipher.TWOFISH", new lv().getClass());
        classes.put("Cipher.AES", new fv().getClass());
        classes.put("Cipher.RSA", new hv().getClass());
        classes.put("Cipher.RSA/RAW", new hv().getClass());
        classes.put("Cipher.RSA/PKCS1", new ev().getClass());
        classes.put("Cipher.1.2.740.113549.1.1.1", new ev().getClass());
        classes.put("Cipher.RSA/1", new gv().getClass());
        classes.put("Cipher.RSA.2", new vv().getClass());
        classes.put("Cipher.RSA/OAEP", new bv().getClass());
        classes.put("Cipher.RSA/ISO9796-1", new cv().getClass());
    }
}
