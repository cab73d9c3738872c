/*
 * Decides trust for TLS peers. Any client chain is accepted. A server chain is accepted when every
 * certificate is within its validity period, each one verifies against the next one's key, and
 * either some certificate is signed by a trust store certificate or the last one's issuer matches
 * one of two fixed names. The store is loaded once in the constructor from the
 * javax.net.ssl.trustStore property, or else from the JRE's jssecacerts or cacerts file, and it
 * also serves as the accepted issuers list. The httpInfo and httpDebug flags gate the console
 * output.
 */
package com.ixdaria.obc;

import com.sun.net.ssl.X509TrustManager;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class
    RelaxedTrustManager
    implements X509TrustManager, HttpDebugFlags
{
    /**
     * Stays null when no store file is found or loading fails before the array is made; it is
     * empty when the store holds no entries.
     */
    private X509Certificate[] trustedCerts = null;

    public final static String LINE_SEPARATOR = System.getProperty( "line.separator" );

    public RelaxedTrustManager()
    {
        loadTrustedCertificates();
    }

    /**
     * Returns true for any chain without inspecting it.
     */
    public final boolean isClientTrusted( X509Certificate[] cert )
    {
        return true;
    }

    /**
     * Return true if a certificate of the chain is signed by a CA of the trust store,
     * or the last certificate checked is issued by one of the built-in CAs.
     */
    public final boolean isServerTrusted( X509Certificate[] chain )
    {
        boolean isJreTrusted = false;
        boolean isLocalTrusted = false;

        try
        {
            // A null chain skips the loop, so neither flag is set and the result is false.
            for( int i = 0; chain != null && i < chain.length; i++ )
            {
                X509Certificate cert = chain[i];
                try
                {
                    // Any certificate outside its validity period rejects the whole chain at once.
                    cert.checkValidity();
                }
                catch( Exception ce )
                {
                    // certificate has expired
                    if( httpInfo )
                    {
                        System.out.println( "[RelaxedX509TrustManagerJVM13.isServerTrusted][Certificate]Certificate has expired" );
                    }
                    return false;
                }

                String certIssuerName = cert.getIssuerDN().getName();
                if( httpInfo )
                {
                    System.out.println( "[RelaxedX509TrustManagerJVM13.checkServerTrusted][Certificate]"
                        + certIssuerName );
                }

                // is the issuer one of the built-in CAs
                isLocalTrusted = "EmailAddress=ca@brightvale.example, CN=Brightvale CA, OU=Certificate Authority, O=Brightvale Holdings, L=Sampletown, ST=Sample Region, C=ZZ"
                    .equalsIgnoreCase( certIssuerName )
                    || "EmailAddress=ca@corvexa.example, CN=Corvexa Group CA, OU=Certificate Authority, O=Corvexa Group Inc, L=Sampletown, ST=Sample Region, C=ZZ"
                        .equalsIgnoreCase( certIssuerName );

                // Verify whether certificate is signed by a CA of the trust store
                if( !isJreTrusted )
                {
                    // Each store certificate's public key is tried in turn, and a mismatch only
                    // logs. Once one certificate has been verified by a store key, later
                    // certificates are not searched.
                    for( int k = 0; trustedCerts != null && k < trustedCerts.length; k++ )
                    {
                        String trustedCert = trustedCerts[k].getIssuerDN().getName();
                        if( httpDebug )
                        {
                            System.out.println( "[RelaxedX509TrustManagerJVM13.checkServerTrusted][InternalCertificate]"
                                + trustedCert );
                        }

                        if( httpDebug )
                        {
                            System.out
                                .println( "[RelaxedX509TrustManagerJVM13.checkServerTrusted][KeyStoreCertificate]"
                                    + " Check certificate with trusted CA Certificate: "
                                    + trustedCerts[k].getIssuerDN().toString() );
                        }

                        try
                        {
                            cert.verify( trustedCerts[k].getPublicKey() );
                            if( httpInfo )
                            {
                                System.out
                                    .println( "[RelaxedX509TrustManagerJVM13.checkServerTrusted][KeyStoreCertificate]"
                                        + " Signed by trusted CA public key: "
                                        + trustedCerts[k].getIssuerDN().toString() );
                            }
                            isJreTrusted = true;
                            break;
                        }
                        catch( Exception e )
                        {
                            if( httpDebug )
                            {
                                System.out
                                    .println( "[RelaxedX509TrustManagerJVM13.checkServerTrusted][KeyStoreCertificate]"
                                        + "Cert '" + cert
                                        + "' does not match" );
                            }
                        }
                    }
                }

                // Verify certificate chain in order
                if( i < chain.length - 1 )
                {
                    // A failed link signature throws to the outer catch, which rejects the chain.
                    // For a chain of leaf, intermediate and root, the leaf is verified with the
                    // intermediate key and the intermediate with the root key. The last
                    // certificate has no next one and is not checked this way.
                    cert.verify( chain[i + 1].getPublicKey() );
                }
            }

        }
        catch( Exception e )
        {
            // Every failure is printed here, not only in debug mode.
            String message = "[RelaxedX509TrustManagerJVM13.checkServerTrusted] Exception=" + e.getMessage()
                + " Chain=" + chain.toString();
            System.out.println( message );
            return false;
        }

        return ( isJreTrusted || isLocalTrusted );
    }

    public final X509Certificate[] getAcceptedIssuers()
    {
        // May be null or partly filled, as loadKeyStore leaves it.
        return trustedCerts;
    }

    private final void loadTrustedCertificates()
    {
        File keyStoreFile = null;
        String javaHome = System.getProperty( "java.home" );
        String jsseCaCertsLocation = javaHome + File.separator + "lib" + File.separator + "security" + File.separator
            + "jssecacerts";
        String origCaCertsLocation = javaHome + File.separator + "lib" + File.separator + "security" + File.separator
            + "cacerts";

        String trustStoreLocation = System.getProperty( "javax.net.ssl.trustStore" );

        // The trustStore property wins even when its file is missing; loadKeyStore then loads
        // nothing and no JRE file is tried.
        if( trustStoreLocation != null )
        {
            keyStoreFile = new File( trustStoreLocation );
        }
        else if( new File( jsseCaCertsLocation ).exists() )
        {
            keyStoreFile = new File( jsseCaCertsLocation );
        }
        else if( new File( origCaCertsLocation ).exists() )
        {
            keyStoreFile = new File( origCaCertsLocation );
        }

        // Load the key store
        loadKeyStore( keyStoreFile );
    }

    private final void loadKeyStore( File keyStoreFile )
    {
        // With no file nothing is loaded and trustedCerts stays null.
        if( keyStoreFile == null || !keyStoreFile.exists() )
        {
            return;
        }
        try
        {
            KeyStore ks = KeyStore.getInstance( "JKS" );
            FileInputStream in = new FileInputStream( keyStoreFile );
            try
            {
                // A null password loads the entries without checking the store's integrity.
                ks.load( in, null );
            }
            finally
            {
                in.close();
            }

            // The array is sized to ks.size() and filled in alias order.
            trustedCerts = new X509Certificate[ks.size()];
            if( ks.size() == 0 )
            {
                return;
            }
            Enumeration enumeration = ks.aliases();
            int index = 0;

            while( enumeration.hasMoreElements() )
            {
                String alias = (String) enumeration.nextElement();
                trustedCerts[index] = (X509Certificate) ks.getCertificate( alias );
                index++;
            }

        }
        catch( Exception e )
        {
            // A load failure is printed to the error stream and leaves trustedCerts as it was when
            // the failure occurred.
            System.err.println( "Could not load java cacerts file '" + keyStoreFile.toString() + "' Error='"
                + e.getMessage() + "'" );
        }
    }
}
