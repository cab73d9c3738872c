/*
 * Decides whether an SSL session's peer is accepted for a requested hostname by walking the peer
 * certificate chain. A certificate is accepted if its issuer DN equals one of two fixed DNs, if
 * its subject contains an exact CN=hostname component, or if its subject holds a wildcard whose
 * suffix ends the CN=hostname string. The first certificate that passes ends the search. A missing
 * session, an empty chain or any exception yields false, and the HttpDebugFlags settings only
 * control console tracing.
 */
package com.ixdaria.obc;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.security.cert.X509Certificate;

public class CertHostnameVerifier implements HostnameVerifier, HttpDebugFlags
{
   public static final String javaVendor = System.getProperty("java.vendor");
   public static final boolean isSunVm;
   public static final String lineSeparator = System.getProperty("line.separator");
   
   static
   {
        // Evaluated once at class load from the java.vendor property.
        isSunVm = javaVendor.startsWith("Sun");
   }
   
   /**
    * Constructor
    */
    public CertHostnameVerifier()
    {
        
    }
    /**
     * Check the hostname against the subject of each cert in the chain,
     * including wildcard subjects. A cert issued by one of the trusted
     * issuers is accepted without a hostname match.
     * 
     * @param sHostName Hostname for connection
     * @return boolean verified True if the issuer is trusted or the hostname matches a cert subject
     */
    public final boolean verify(String sHostName, SSLSession hSession)
    {
        if (HttpDebugFlags.httpDebug)
            System.out.println("[HostnameVerifierJVM14.verify] Start");

        // Stays false unless a certificate in the loop passes; every early return and the catch
        // also give false.
        boolean verified = false;
        if (hSession == null)
        {
            return false;
        }
        // Dump out the host
        if (HttpDebugFlags.httpInfo)
        {
            System.out.println("[HostnameVerifierJVM14.verify]" +
                                 " sHostName=" + sHostName +
                                 " SSLSession=" + hSession.toString() + " Host=" + hSession.getPeerHost());
        }
        
        try
        {
            X509Certificate[] certChain = hSession.getPeerCertificateChain();

            if (certChain == null || certChain.length < 1)
            {
                return false;
            }

            // The target is "CN=" plus the hostname, e.g. "CN=host.example.com", so it can be
            // matched directly against subject DN text.
            String sSearch = new StringBuffer("CN=").append(sHostName).toString();

            // Go through the cert chain: accept a trusted issuer, otherwise
            // look for the sHostName in the subject
            for (int i = 0; i < certChain.length; i++)
            {
            	if (HttpDebugFlags.httpDebug)
	            {
	                System.out.println("[HostnameVerifierJVM14.verify]" +
	                                      " SubjectDN='" + certChain[i].getSubjectDN().toString() + "'");
	                System.out.println("[HostnameVerifierJVM14.verify]" +
	                                      " IssuerDN=" + certChain[i].getIssuerDN().toString() + "'");
	                System.out.println("[HostnameVerifierJVM14.verify]" +
	                                      " PublicKey=" + certChain[i].getPublicKey().toString() + "'");
	            }
                
                String hostName = certChain[i].getIssuerDN().getName();
            	String name = certChain[i].getSubjectDN().toString();
            	// Compares the whole issuer name, ignoring case, against two fixed DNs; a match
            	// accepts the session without looking at the subject.
            	boolean matchHostName = (("EmailAddress=pki@first-issuer.example, CN=First Issuer Root, OU=Certificate Authority, O=First Issuer Holdings, L=Hong Kong, ST=Hong Kong SAR, C=CN".equalsIgnoreCase(hostName))
            			|| ("EmailAddress=pki@second-issuer.example, CN=Second Issuer Root, OU=Certificate Authority, O=Second Issuer Group, L=Hong Kong, ST=Hong Kong SAR, C=CN".equalsIgnoreCase(hostName)));
            	// Position of the first '*' in the subject, or -1 when the subject has no
            	// wildcard.
            	int idx = name.indexOf("*");
            	
            	if (HttpDebugFlags.httpDebug)
	            {
            		System.out.println("[HostnameVerifierJVM14.verify]" + "Wildcard char starts at : " + idx);
	            }
            	
            	if (matchHostName)
            	{
            		verified = true;
            		break;
            	}

            	if (hasCn(name, sSearch))
            	{
            		if (HttpDebugFlags.httpInfo)
	                {
            			System.out.println("[HostnameVerifierJVM14.verify]Match the hostname on the cert");
	                }
            		verified = true;
            		break;
            	}
            		
            	// The wildcard domain is the text after '*' up to the next comma, or up to the end
            	// of the subject. For the subject "CN=*.example.com, O=X" this gives
            	// ".example.com", and "CN=host.example.com" ends with it, so it matches.
            	if (idx > -1)
            	{
            		int lastIdx = name.indexOf(",", idx);

            		if (HttpDebugFlags.httpDebug)
   	    	        {
            			System.out.println("[HostnameVerifierJVM14.verify]" + "Wildcard char ends Idx: " + lastIdx);
   	    	        }
   	    	            
            		String dom;
            			
            		if (lastIdx < 0)
	            		dom = name.substring(idx+1);
	            	else
	            		dom = name.substring(idx+1, lastIdx);
            			
            		if (HttpDebugFlags.httpDebug)
   	    	        {
            			System.out.println("[HostnameVerifierJVM14.verify]" + "Wildcard Domain: " + dom);
            			System.out.println("[HostnameVerifierJVM14.verify]" + "Required Name: " + sSearch);
   	    	        }
   	    	            
            		// An empty domain, from a subject that ends right after '*', is refused, since
            		// every string ends with "".
            		if (dom.length() > 0 && sSearch.endsWith(dom))
		        	{
            			if (HttpDebugFlags.httpInfo)
                        {
            				System.out.println("[HostnameVerifierJVM14.verify]" + "Match the hostname on the cert");
                        }
            			verified = true;
            			break;
		        	}
            	}
            }
            if (HttpDebugFlags.httpDebug)
            {
                System.out.println("[HostnameVerifierJVM14.verify] " + "End");
            }
        }
        catch (Exception e)
        {
            if (HttpDebugFlags.httpDebug)
            {
                e.printStackTrace();
            }
            // Any exception while reading or scanning the chain is treated as not verified.
            return false;
        }
        return (verified);
    }

    /**
     * Finds cn inside name only as a whole DN component: it must start the name or follow a space
     * or comma, and it must end the name or be followed by a comma. With name
     * "CN=host.example.com, O=X" and cn "CN=host.example.com", the match at 0 ends at a comma, so
     * the result is true; in "CN=host.example.com.other" a '.' follows, so that match is rejected.
     */
    private static boolean hasCn(String name, String cn)
    {
        int from = 0;
        while ((from = name.indexOf(cn, from)) > -1)
        {
            int end = from + cn.length();
            boolean startOk = from == 0 || name.charAt(from - 1) == ' ' || name.charAt(from - 1) == ',';
            boolean endOk = end == name.length() || name.charAt(end) == ',';
            if (startOk && endOk)
                return true;
            // Stepping one past a rejected match lets the scan find a later occurrence.
            from++;
        }
        return false;
    }
    
    
}
