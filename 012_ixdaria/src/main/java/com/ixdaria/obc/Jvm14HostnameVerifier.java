/*
 * Decides whether an SSL peer's certificate chain names the host being connected to. verify walks
 * the peer chain in order. A certificate whose issuer equals one of two fixed issuer names settles
 * the result by its own subject common name; otherwise only the first certificate's common name is
 * compared. getCommonName extracts the CN value from a subject string, and matchesHostName
 * compares it with the host case-insensitively, allowing a one-label wildcard.
 */
package com.ixdaria.obc;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.security.cert.X509Certificate;

/**
 * <p>Hostname verifier that accepts certificates, including those issued by the bundled CAs,
 * whose subject matches the hostname (wildcards supported).</p>
 */
public class Jvm14HostnameVerifier
        implements HostnameVerifier, DebugFlags
{
    public static final String javaVendor = System.getProperty("java.vendor");

    /**
     * Read once, at class load, from the java.vendor property.
     */
    public static final boolean isSunJvm = javaVendor.startsWith("Sun");
    public static final String lineSeparator = System.getProperty("line.separator");

    public final boolean verify(String sHostName, SSLSession session)
    {
        if(verbose)
            System.out.println("[HostnameVerifierJVM14.verify] Start");

        boolean bVerified = false;

        // A null session, an empty chain or any exception while reading certificates all give
        // false.
        if (session == null)
            return false;

        if(debug)
            System.out.println("[HostnameVerifierJVM14.verify] sHostName="+sHostName
                                            +" SSLSession="+session.toString()
                                            +" Host="+session.getPeerHost());
        try
        {
            javax.security.cert.X509Certificate[] xcert = session.getPeerCertificateChain();
            if (xcert == null || xcert.length < 1)
                return false;

            for(int i=0; i < xcert.length; i++)
            {
                if(verbose) {
                    System.out.println("[HostnameVerifierJVM14.verify] SubjectDN='"+xcert[i].getSubjectDN().toString()+ "'");
                    System.out.println("[HostnameVerifierJVM14.verify] IssuerDN="+xcert[i].getIssuerDN().toString()+"'");
                    System.out.println("[HostnameVerifierJVM14.verify] PublicKey="+xcert[i].getPublicKey().toString()+"'");
                }

                String sIssuerDN = xcert[i].getIssuerDN().getName();
                String sSubjectDN = xcert[i].getSubjectDN().toString();

                // This test comes before the i > 0 skip, so a certificate at any depth carrying
                // either issuer name ends the loop, and its subject CN alone decides the result.
                if (   ( "EmailAddress=ca@alpha-ca.example, CN=Alpha Root, OU=Certificate Authority, O=Alpha Holdings Inc, L=Hong Kong, ST=Hong Kong SAR, C=CN".equalsIgnoreCase(sIssuerDN))
                    || ( "EmailAddress=ca@beta-ca.example, CN=Beta Root, OU=Certificate Authority, O=Beta Group Inc, L=Hong Kong, ST=Hong Kong SAR, C=CN".equalsIgnoreCase(sIssuerDN))
                   )
                {
                    // certificates issued by the bundled CAs must still name the host
                    String sCaCertName = getCommonName(sSubjectDN);
                    bVerified = sCaCertName != null && matchesHostName(sHostName, sCaCertName);
                    break;
                }

                // the hostname is matched against the server's own certificate only
                if (i > 0)
                    continue;

                // Only the first certificate reaches this point. A mismatch here does not end the
                // loop, because a later certificate may still match an issuer name.
                String sCertName = getCommonName(sSubjectDN);

                if(verbose){
                    System.out.println("[HostnameVerifierJVM14.verify]Certificate Name: "+sCertName);
                    System.out.println("[HostnameVerifierJVM14.verify]Required Name: "+sHostName);
                }

                // exact match, or a wildcard hostname such as *.domain
                if (sCertName != null && matchesHostName(sHostName, sCertName))
                {
                    if(debug) System.out.println("[HostnameVerifierJVM14.verify]Match the hostname on the cert");
                    bVerified = true;
                    break;
                }
            }

            if(verbose)
              System.out.println("[HostnameVerifierJVM14.verify] End");

        }
        catch(Exception e)
        {
            if(verbose)
                e.printStackTrace();
            return false;
        }
        return bVerified;
    }

    private static String getCommonName(String sDN)
    {
        // Splits on commas and returns the first trimmed part that starts with "CN=" in any case
        // and is longer than three characters. "CN=host.example, O=X" gives "host.example"; a
        // subject with no such part gives null.
        String[] parts = sDN.split(",");
        for (int j = 0; j < parts.length; j++)
        {
            String part = parts[j].trim();
            if (part.length() > 3 && part.substring(0, 3).equalsIgnoreCase("CN="))
                return part.substring(3).trim();
        }
        return null;
    }

    private static boolean matchesHostName(String sHostName, String sCertName)
    {
        if (sHostName == null)
            return false;
        String host = sHostName.toLowerCase();
        String name = sCertName.toLowerCase();
        // For "*.example.com" the suffix is ".example.com". "a.example.com" leaves label "a" and
        // matches; "a.b.example.com" leaves "a.b" and fails; "example.com" fails the suffix test.
        if (name.startsWith("*."))
        {
            String suffix = name.substring(1);
            if (!host.endsWith(suffix))
                return false;
            String label = host.substring(0, host.length() - suffix.length());
            return label.length() > 0 && label.indexOf('.') < 0;
        }
        return host.equals(name);
    }
}
