/*
 * Decides whether a TLS server's certificate chain is accepted, using two certificates embedded as
 * PEM text plus the certificates read from a Java keystore file. The constructor runs
 * locateCaFile, which picks the keystore path, then loadCaCerts, which fills trustedCerts; that
 * array then feeds checkServerTrusted, isIssuerCa and getAcceptedIssuers. checkServerTrusted walks
 * the chain from its first entry and accepts as soon as one certificate is a bundled one or is
 * signed by a keystore key. Until then it requires each certificate to be signed by a CA that
 * follows it in the chain. Debug output depends on the DebugConfig flags.
 */
package com.ixdaria.backup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;

import javax.net.ssl.X509TrustManager;

public class RelaxedX509TrustManager implements X509TrustManager, DebugConfig {
	/**
	 * Certificates from the keystore file. It stays null when no file is found or loading fails
	 * before the array is made, and it is an empty array when the file holds no entries.
	 */
	private X509Certificate[] trustedCerts	= null;
	/**
	 * Joins the lines of the embedded PEM texts so that CertificateFactory gets them in the usual
	 * multi-line layout.
	 */
	public static final String lineSeparator = System.getProperty("line.separator");

	/**
	 * trustedCerts is loaded only here, so later changes to the keystore file or to the system
	 * properties are not picked up by an existing instance.
	 */
	public RelaxedX509TrustManager()
	{
		locateCaFile();
	}

	/**
	 * Prints the issuer name of each certificate in the client chain and does no other check; a
	 * null chain prints nothing.
	 */
	public final void checkClientTrusted(X509Certificate[] chain, String authType)
	{
		for(int i = 0; chain != null && i < chain.length; i++)
		{
			X509Certificate cert = chain[i];
			String issuerDN = cert.getIssuerDN().getName();
			System.out.println("[RelaxedX509TrustManagerJVM14.checkClientTrusted][Certificate]" + issuerDN);
		}
	}

	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		// valid turns true at most once, and the outer loop stops at that moment, so certificates
		// after the accepted one are not examined.
		boolean valid			= false;
		X509Certificate cert	= null;

		try
		{
			// Both embedded certificates are parsed anew on each call. A parse failure lands in
			// the catch below and rejects the chain.
			X509Certificate rootCaCertificate	= bundledRootCaCertificate();
			X509Certificate caCertificate		= bundledCaCertificate();

			for(int i = 0; chain != null && i < chain.length; i++)
			{
				cert = chain[i];
				if (DebugConfig.DEBUG)
				{
					String issuerDN = cert.getIssuerDN().getName();
					if (DebugConfig.DEBUG) System.out.println("[RelaxedX509TrustManagerJVM14.checkServerTrusted]" +
							"[Certificate]CertNumber: " + (i + 1) + " out of " + chain.length +
							", Issuer:" + issuerDN + ", Cert Name:" + cert.getSubjectDN().toString());
					if (DebugConfig.DEBUG) System.out.println("[RelaxedX509TrustManagerJVM14.checkServerTrusted]" +
							"[Certificate]Cert NotBefore: " + cert.getNotBefore().toString());
					if (DebugConfig.DEBUG) System.out.println("[RelaxedX509TrustManagerJVM14.checkServerTrusted]" +
							"[Certificate]Cert NotAfter: " + cert.getNotAfter().toString());
				}

				// Checks that the certificate is currently valid.
				cert.checkValidity();

				// certificate is the bundled root CA certificate
				if (cert.equals(rootCaCertificate))
				{
					if (DebugConfig.DEBUG) System.out.println("[RelaxedX509TrustManagerJVM14.checkServerTrusted] Signed by BundledRootCA ");
					valid = true;
				}
				// certificate is the bundled CA certificate
				else if (cert.equals(caCertificate))
				{
					if (DebugConfig.DEBUG) System.out.println("[RelaxedX509TrustManagerJVM14.checkServerTrusted] Signed by BundledCA ");
					valid = true;
				}

				// Reached only for a certificate that is neither bundled one. It passes if its
				// signature verifies with the public key of any keystore certificate, tried in
				// array order until the first success.
				if (!valid)
				{
					// certificate signed by other trusted CA from key store
					for(int j = 0; trustedCerts != null && j < trustedCerts.length; j++)
					{
						if (DebugConfig.VERBOSE)
						{
							String issuerDN = trustedCerts[j].getIssuerDN().getName();
							if (DebugConfig.VERBOSE) System.out.println("[RelaxedX509TrustManagerJVM14.checkServerTrusted]" +
									"[InternalCertificate]" + issuerDN);
						}

						try {
							if (DebugConfig.VERBOSE) System.out.println("[RelaxedX509TrustManagerJVM14.checkServerTrusted]" +
									"[KeyStoreCertificate] Check certificate with trusted CA Certificate: " +
									trustedCerts[j].getIssuerDN().toString());

							// check whether the certificate is signed with this CA's public key
							cert.verify(trustedCerts[j].getPublicKey());

							valid = true;

							if (DebugConfig.DEBUG) System.out.println("[RelaxedX509TrustManagerJVM14.checkServerTrusted]" +
									"[KeyStoreCertificate] Signed by trusted CA public key: " +
									trustedCerts[j].getIssuerDN().toString());
							break; // exit the loop when cert matches one of the CA key
						}
						catch(Exception e)
						{
							// A failed verify only means this keystore key did not sign the
							// certificate, so the search moves on to the next key.
							if (DebugConfig.VERBOSE) System.out.println("[RelaxedX509TrustManagerJVM14.checkServerTrusted]" +
									"[KeyStoreCertificate]Cert '" + cert + "' does not match");
						}
					}
				}

				// done with checking that this cert signed by a trusted CA
				if (valid) break;

				if (DebugConfig.VERBOSE)
				{
					if (DebugConfig.VERBOSE) System.out.println("[RelaxedX509TrustManagerJVM14.checkServerTrusted]" +
							"[Certificate] SubjectDN=" + cert.getSubjectDN().toString());
					if (DebugConfig.VERBOSE) System.out.println("[RelaxedX509TrustManagerJVM14.checkServerTrusted]" +
							"[Certificate] IssuerDN=" + cert.getIssuerDN().toString());
					if (DebugConfig.VERBOSE) System.out.println("[RelaxedX509TrustManagerJVM14.checkServerTrusted]" +
							"[Certificate] PublicKey=" + cert.getPublicKey().toString());
				}

				// Example with chain [server, intermediate, issuer]: if server is neither bundled
				// nor keystore-signed, intermediate must count as a CA and server must verify with
				// intermediate's key. The loop then tests intermediate at i=1, and stops as valid
				// if a keystore key signed it. A last certificate that matches nothing leaves
				// valid false.
				if (i < chain.length - 1)
				{
					// each cert must be signed by the next, with the last failing unless signed by a trusted CA
					if (!isIssuerCa(chain[i + 1], rootCaCertificate, caCertificate))
					{
						// Thrown inside the try, so the catch below rewraps it with the prefixed
						// message.
						throw new CertificateException("Issuer certificate is not a CA: " +
								chain[i + 1].getSubjectDN().toString());
					}
					cert.verify(chain[i + 1].getPublicKey());
				}
			}
		}
		catch(Exception e)
		{
			// Every failure in the try becomes one CertificateException, including an expired
			// certificate from checkValidity and a bad signature from verify. The array's toString
			// shows its type and hash, not the certificates.
			Object chainObj = chain;

			String message = "[RelaxedX509TrustManagerJVM14.checkServerTrusted] Exception=" + e.getMessage() +
					" Chain=" + chainObj.toString();

			if (DebugConfig.VERBOSE) System.out.println(message);

			System.out.println(message);

			throw new CertificateException(message);
		}

		// Reached when the loop ran to the end of the chain without any certificate matching a
		// bundled or keystore CA.
		if (!valid)
		{
			Object chainObj = chain;

			String message = "[RelaxedX509TrustManagerJVM14.checkServerTrusted] " +
					"Cannot find a valid CA. Chain=" + chainObj.toString();

			if (DebugConfig.VERBOSE) System.out.println(message);

			throw new CertificateException(message);
		}
	}

	/**
	 * Returns the internal array itself, which is null when no keystore was loaded.
	 */
	public final X509Certificate[] getAcceptedIssuers()
	{
		return trustedCerts;
	}

	/**
	 * An issuer counts as a CA when its basic constraints extension marks it as one
	 * (getBasicConstraints returns -1 otherwise). It also counts when it equals either bundled
	 * certificate or any keystore certificate.
	 */
	private final boolean isIssuerCa(X509Certificate issuer, X509Certificate rootCa, X509Certificate ca)
	{
		if (issuer.getBasicConstraints() >= 0 || issuer.equals(rootCa) || issuer.equals(ca)) return true;
		for (int j = 0; trustedCerts != null && j < trustedCerts.length; j++)
		{
			if (issuer.equals(trustedCerts[j])) return true;
		}
		return false;
	}

	/**
	 * Parses the embedded PEM text on every call. checkServerTrusted compares chain entries to the
	 * result with equals.
	 */
	public static final X509Certificate bundledCaCertificate() throws CertificateException
	{
		X509Certificate cert	=	parseCertificate(
				  "-----BEGIN CERTIFICATE-----" + lineSeparator
				+ "MIIEADCCAugCAQAwDQYJKoZIhvcNAQEEBQAwgcUxCzAJBgNVBAYTAkNOMRYwFAYD" + lineSeparator
				+ "VQQIEw1Ib25nIEtvbmcgU0FSMRIwEAYDVQQHEwlIb25nIEtvbmcxJjAkBgNVBAoT" + lineSeparator
				+ "HUFoc2F5IFN5c3RlbXMgQ29ycG9yYXRpb24gTHRkMR4wHAYDVQQLExVDZXJ0aWZp" + lineSeparator
				+ "Y2F0ZSBBdXRob3JpdHkxJTAjBgNVBAMTHEFoc2F5IFN5c3RlbXMgQ29ycG9yYXRp" + lineSeparator
				+ "b24gQ0ExGzAZBgkqhkiG9w0BCQEWDGNhQGFoc2F5LmNvbTAeFw0wODA1MTUwNDM0" + lineSeparator
				+ "MzhaFw0xODA1MTMwNDM0MzhaMIHFMQswCQYDVQQGEwJDTjEWMBQGA1UECBMNSG9u" + lineSeparator
				+ "ZyBLb25nIFNBUjESMBAGA1UEBxMJSG9uZyBLb25nMSYwJAYDVQQKEx1BaHNheSBT" + lineSeparator
				+ "eXN0ZW1zIENvcnBvcmF0aW9uIEx0ZDEeMBwGA1UECxMVQ2VydGlmaWNhdGUgQXV0" + lineSeparator
				+ "aG9yaXR5MSUwIwYDVQQDExxBaHNheSBTeXN0ZW1zIENvcnBvcmF0aW9uIENBMRsw" + lineSeparator
				+ "GQYJKoZIhvcNAQkBFgxjYUBhaHNheS5jb20wggEiMA0GCSqGSIb3DQEBAQUAA4IB" + lineSeparator
				+ "DwAwggEKAoIBAQDWAocnXllGSmyJkj6rhWUYJDQ5Rc5vo1b59eoIJK+apWjwjT1J" + lineSeparator
				+ "URuOmjDwdSYSgU3H8ErArXSry4C+/57tI0QCnVm8RYuGV7fNgU9bkFogF/HThUn1" + lineSeparator
				+ "CqHA0XbgacU0U1FWGOy0ZDxA/zFoHl90YJO3LR5EP8qS4UQTivcbkxZlHq+QapAr" + lineSeparator
				+ "HZXLfToIrFH9fuQHeZjahkAY2j4R+NCGPqm+D7t8yzw4GpFR6gJ+pZLy8/nbwC1l" + lineSeparator
				+ "8gtf7eCoCVtsqoN2xFL47mcLmgLl/IzcZ5sDZ+TM42A62fQOWJolOE3BR+/sF5PF" + lineSeparator
				+ "oQJZXnL87DEneswqCDrkLMcrWk5Prkyv4TkJAgMBAAEwDQYJKoZIhvcNAQEEBQAD" + lineSeparator
				+ "ggEBADlpSYYh9kaJzoO2oD8f1EkdCMrkrmSZ8OhcB0xgQmXl+JK/AncwT1zvkEB6" + lineSeparator
				+ "uiCfR6TWLwCspDQHCg2SnvwrFy792MG7TvI3YJMG5Lxi0uiQgnIu8ivGhZV8jBkB" + lineSeparator
				+ "vHCSWibCOr5tq65JtIPQJDHXJ+tOQ2gNF7UMPcfcL+OkJxi5AedvCEoLpCl+CpZ5" + lineSeparator
				+ "n0FQ8zEtXZY66e6gj+0Asm74HnpoYOU3oRoNgbbdLnlcIEAYUfSv30mXIzkCMSZZ" + lineSeparator
				+ "EyrO9J7oADjpzVWIkz8PbK4U57DT80JnDsWDUeZpVa/F0u6WMWTZIoV6NqjZ/IJU" + lineSeparator
				+ "UmbO2uvCBjb1q/BGcMvKP483NoU=" + lineSeparator
				+ "-----END CERTIFICATE-----"
		);

		return cert;
	}

	/**
	 * Works like bundledCaCertificate but for the second embedded certificate, which
	 * checkServerTrusted treats the same way.
	 */
	public static final X509Certificate bundledRootCaCertificate() throws CertificateException
	{
		X509Certificate cert	=	parseCertificate(
				  "-----BEGIN CERTIFICATE-----" + lineSeparator
				+ "MIID8TCCA1qgAwIBAgIBADANBgkqhkiG9w0BAQQFADCBsjELMAkGA1UEBhMCQ04x" + lineSeparator
				+ "FjAUBgNVBAgTDUhvbmcgS29uZyBTQVIxEjAQBgNVBAcTCUhvbmcgS29uZzEhMB8G" + lineSeparator
				+ "A1UEChMYTGVic2hhbWEgQ29tcGFueSBMaW1pdGVkMR4wHAYDVQQLExVDZXJ0aWZp" + lineSeparator
				+ "Y2F0ZSBBdXRob3JpdHkxFDASBgNVBAMTC0xlYnNoYW1hIENBMR4wHAYJKoZIhvcN" + lineSeparator
				+ "AQkBFg9jYUBsZWJzaGFtYS5jb20wHhcNMDEwNjI4MDIzMzU1WhcNMjgxMTEzMDIz" + lineSeparator
				+ "MzU1WjCBsjELMAkGA1UEBhMCQ04xFjAUBgNVBAgTDUhvbmcgS29uZyBTQVIxEjAQ" + lineSeparator
				+ "BgNVBAcTCUhvbmcgS29uZzEhMB8GA1UEChMYTGVic2hhbWEgQ29tcGFueSBMaW1p" + lineSeparator
				+ "dGVkMR4wHAYDVQQLExVDZXJ0aWZpY2F0ZSBBdXRob3JpdHkxFDASBgNVBAMTC0xl" + lineSeparator
				+ "YnNoYW1hIENBMR4wHAYJKoZIhvcNAQkBFg9jYUBsZWJzaGFtYS5jb20wgZ8wDQYJ" + lineSeparator
				+ "KoZIhvcNAQEBBQADgY0AMIGJAoGBAOkxLHEXv5BeA7UGEUXms8/Nf+6yZk7GW+qg" + lineSeparator
				+ "HyHJkkN+52lSpquSF1XNr770KOQYagIfo0f1kNBs63ilTCrtLg3S8PX6en0Gg4rK" + lineSeparator
				+ "AK5I751WUf3vi2QbJ7UrCNKAdfDSBp8k2uzFpMPGhKtMLg38mzUAnOz32tUejN4n" + lineSeparator
				+ "5TtiC6yvAgMBAAGjggETMIIBDzAdBgNVHQ4EFgQUvUW/XCQcdgPP0umHSSrhdQdv" + lineSeparator
				+ "1Ycwgd8GA1UdIwSB1zCB1IAUvUW/XCQcdgPP0umHSSrhdQdv1YehgbikgbUwgbIx" + lineSeparator
				+ "CzAJBgNVBAYTAkNOMRYwFAYDVQQIEw1Ib25nIEtvbmcgU0FSMRIwEAYDVQQHEwlI" + lineSeparator
				+ "b25nIEtvbmcxITAfBgNVBAoTGExlYnNoYW1hIENvbXBhbnkgTGltaXRlZDEeMBwG" + lineSeparator
				+ "A1UECxMVQ2VydGlmaWNhdGUgQXV0aG9yaXR5MRQwEgYDVQQDEwtMZWJzaGFtYSBD" + lineSeparator
				+ "QTEeMBwGCSqGSIb3DQEJARYPY2FAbGVic2hhbWEuY29tggEAMAwGA1UdEwQFMAMB" + lineSeparator
				+ "Af8wDQYJKoZIhvcNAQEEBQADgYEACXXUKwJwdfy0LES4+ZtSyogSRhcu6rukrA+n" + lineSeparator
				+ "+r5UIDP20EXFQVFKoKJksabI+6ibXEBgu151Znljm8YB0kupErVy3tsS7W8nstH2" + lineSeparator
				+ "bmDeurTGNtbeFnO4FahIOZw56lYuVx/hR5pcbjTEhzTgteIzcEduq5cLHmJMvthZ" + lineSeparator
				+ "cL7Xogw=" + lineSeparator
				+ "-----END CERTIFICATE-----"
		);

		return cert;
	}

	/**
	 * Reads one certificate from the text. Malformed text surfaces as a CertificateException from
	 * generateCertificate.
	 */
	public static final X509Certificate parseCertificate(String certificateText) throws CertificateException
	{
		CertificateFactory cf = CertificateFactory.getInstance("X509");

		return (X509Certificate)cf.generateCertificate(
			new ByteArrayInputStream(certificateText.getBytes()));
	}

	private final void locateCaFile()
	{
		File		caFile = null;
		String java_home 	= System.getProperty("java.home");
		String jssecacertsFileName	= java_home + File.separator + "lib" + File.separator + "security" + File.separator + "jssecacerts";
		String cacertsFileName		= java_home + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";
		String trustStoreFileName	= System.getProperty("javax.net.ssl.trustStore");


		// A set trustStore property wins even when that file is missing. In that case loadCaCerts
		// returns early and the JRE's jssecacerts and cacerts files are not tried. Without the
		// property, jssecacerts is preferred over cacerts.
		if (trustStoreFileName != null) {
			caFile = new File(trustStoreFileName);
		} else if (new File(jssecacertsFileName).exists()) {
			caFile = new File(jssecacertsFileName);
		} else if (new File(cacertsFileName).exists()) {
			caFile = new File(cacertsFileName);
		}

		loadCaCerts(caFile);
	}

	private final void loadCaCerts(File caFile)
	{
		// Leaves trustedCerts untouched, and so null, when no file was chosen or the file is
		// missing.
		if (caFile == null || !caFile.exists()) return;

		try
		{
			String osName =  System.getProperty("os.name");
			System.getProperty("os.version");
			if(DebugConfig.VERBOSE) System.out.println("[RelaxedX509TrustManagerJVM14.loadCACerts] OS using: " + osName);

			// The JKS store is always used. On Mac OS, unless the Java version starts with 1.4, a
			// KeychainStore instance is added and loaded from the same file.
			HashSet hs = new HashSet();
			hs.add(KeyStore.getInstance("JKS"));
			if(osName.startsWith("Mac OS") && !PlatformFlags.javaVersion.startsWith("1.4")) {
				hs.add(KeyStore.getInstance("KeychainStore"));
			}
			if(DebugConfig.VERBOSE) System.out.println("[RelaxedX509TrustManagerJVM14.loadCACerts] total keystore loaded: " + hs.size());

			int total = 0;
			Object[] setObj = hs.toArray();

			for (int i = 0; i < setObj.length; i++) {
				KeyStore ks = ((KeyStore)setObj[i]);
				// Each store reads the file through its own stream. A null password loads the
				// entries without checking the store's integrity.
				FileInputStream in = new FileInputStream(caFile);
				try {
					ks.load(in, null);
				} finally {
					in.close();
				}
				total = total + ks.size();
			}

			// Sized by the first pass so that the second pass can copy without growing the array.
			// Zero entries leaves an empty array rather than null.
			trustedCerts = new X509Certificate[total];
			if (total == 0) return;

			int count = 0;
			// Both passes iterate the same setObj array, so each store's block of slots starts at
			// the running count. With stores of 3 and 5 entries, the second store fills slots 3 to
			// 7.
			for (int i = 0; i < setObj.length; i++) {
				KeyStore ks = ((KeyStore)setObj[i]);

				Enumeration enm = ks.aliases();
				int c = count;
				for(; enm.hasMoreElements(); c++)
				{
					String alias = (String)enm.nextElement();
					X509Certificate trustedCert	= (X509Certificate)ks.getCertificate(alias);
					trustedCerts[c]					= trustedCert;
				}

				count = count + ks.size();
			}
			if(DebugConfig.VERBOSE) System.out.println("[RelaxedX509TrustManagerJVM14.loadCACerts] total certs loaded: " + count);

		} catch(Exception e) {
			// Any failure ends up here. trustedCerts stays null if it happened before the array
			// was allocated, or partly filled if it happened during copying; the bundled
			// certificates still work either way.
			System.err.println("[SSLSocketJVM14.RelaxedX509TrustManager] Could not load java cacerts file '" + caFile.toString() + "' Error='" + e.getMessage() + "'");
		}
	}
}
