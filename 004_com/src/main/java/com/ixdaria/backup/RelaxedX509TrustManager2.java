package com.ixdaria.backup;

import com.sun.net.ssl.X509TrustManager;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * The RelaxedX509TrustManager extends the JVM13 TrustManager to support a
 * known certification authority.
 */
public class RelaxedX509TrustManager2
implements X509TrustManager, DebugConfig
{

	private X509Certificate[]	trustedCerts	= null;

	public static final String	lineSeparator	= System.getProperty( "line.separator" );

	public RelaxedX509TrustManager2()
	{
		this.locateTrustStore();
	}

	public final boolean isClientTrusted( X509Certificate[] cert )
	{
		return true;
	}

	public final boolean isServerTrusted( X509Certificate[] chain )
	{
		boolean isTrustedCertChain = false;
		boolean isKnownCA = false;
		String  knownCaPrimary = "EmailAddress=ca@example-vendor.example, CN=Example Vendor Root, OU=Certificate Authority, O=Example Vendor Inc, L=Hong Kong, ST=Hong Kong SAR, C=CN";
		String  knownCaSecondary = "EmailAddress=ca@sample-partner.example, CN=Sample Partner Root, OU=Certificate Authority, O=Sample Partner Group, L=Hong Kong, ST=Hong Kong SAR, C=CN";

		try
		{

			int i = 0;
			String Name;

			// Check every certificate in the chain, if at least one is trusted
			// than the chain is trusted
			for( i = 0; (chain != null) && (i < chain.length); i++ )
			{
				// First, check if somehow the certificate has expired
				try
				{
					chain[i].checkValidity();
				}
				catch( Exception e )
				{
					if( DEBUG )
						System.out.println( "[RelaxedX509TrustManagerJVM13.isServerTrusted][Certificate]Certificate has expired" );
					return false;
				}
				
				Name = chain[i].getIssuerDN().getName();
				if( DEBUG )
					System.out.println( "[RelaxedX509TrustManagerJVM13.checkServerTrusted][Certificate]" + Name );
				// only the issuer of the last checked certificate counts
				isKnownCA = (knownCaSecondary.equalsIgnoreCase(Name)) || (knownCaPrimary.equalsIgnoreCase(Name));

				if( !isTrustedCertChain )
				{
					// Check if the one Certificate is contained in the KeyStore
					for( int z = 0; (trustedCerts != null) && (z < trustedCerts.length); z++ )
					{
						if( VERBOSE )
							System.out.println( "[RelaxedX509TrustManagerJVM13.checkServerTrusted][InternalCertificate]" + trustedCerts[z].getIssuerDN().getName() );
						// The certificate must be at the CAcerts and must be
						// signed by the public key (it can be signed by another
						// CA)
						if( VERBOSE )
							System.out.println( "[RelaxedX509TrustManagerJVM13.checkServerTrusted][KeyStoreCertificate] Check certificate with trusted CA Certificate: " + trustedCerts[z].getIssuerDN()
									.toString() );
						try
						{
							// check if the certificate is signed with the
							// Public Key of a trusted CA
							chain[i].verify( trustedCerts[z].getPublicKey() ); // verifies
																				// the
																				// signature
							if( DEBUG )
								System.out.println( "[RelaxedX509TrustManagerJVM13.checkServerTrusted][KeyStoreCertificate] Signed by trusted CA public key: "
										+ trustedCerts[z].getIssuerDN()
												.toString() );

							isTrustedCertChain = true;
							break;
						}
						catch( Exception e )
						{
							if( VERBOSE )
								System.out.println( "[RelaxedX509TrustManagerJVM13.checkServerTrusted][KeyStoreCertificate]Cert '" + chain[i]
										+ "' does not match" );
						}
					}
				}
				if( i < (chain.length - 1) )
				{
					// Check the signature of the certificate with the
					// publickey of the next certificate
					chain[i].verify( chain[i + 1].getPublicKey() );
				}
			}
		}
		catch( Exception e )
		{
			String err = "[RelaxedX509TrustManagerJVM13.checkServerTrusted] Exception=" + e.getMessage() + " Chain=" + chain.toString();
			System.out.println( err );

			return false;
		}

		if ((!isTrustedCertChain) && (isKnownCA))
			return true;
		else
			return isTrustedCertChain;
	}

	public final X509Certificate[] getAcceptedIssuers()
	{
		return trustedCerts;
	}

	private final void locateTrustStore()
	{
		// Trust store lookup order: javax.net.ssl.trustStore, then the JRE's
		// jssecacerts, then the JRE's default cacerts

		File trustStoreFile = null;

		// Try to load the default JVM trusted ca certs entries
		String javaHome = System.getProperty( "java.home" );
		String jssecertsfilename = javaHome + File.separator + "lib" //$NON-NLS-1$ //$NON-NLS-2$
				+ File.separator
				+ "security" //$NON-NLS-1$
				+ File.separator
				+ "jssecacerts"; //$NON-NLS-1$
		String cacertsfilename = javaHome + File.separator + "lib" //$NON-NLS-1$ //$NON-NLS-2$
				+ File.separator
				+ "security" //$NON-NLS-1$
				+ File.separator + "cacerts"; //$NON-NLS-1$
		String propFileName = System.getProperty( "javax.net.ssl.trustStore" );
		
		if( propFileName != null )
			trustStoreFile = new File( propFileName );
		else
		if( new File( jssecertsfilename ).exists() )
			trustStoreFile = new File( jssecertsfilename );
		else
		if( new File( cacertsfilename ).exists() )
			trustStoreFile = new File( cacertsfilename );

		loadKeyStore( trustStoreFile );
	}

	private final void loadKeyStore( File keyStoreFile )
	{
		if( keyStoreFile == null || !keyStoreFile.exists() )
			return;
		try
		{
			KeyStore keyStore = KeyStore.getInstance( "JKS" );
			FileInputStream in = new FileInputStream( keyStoreFile );
			try
			{
				keyStore.load( in, null );
			}
			finally
			{
				in.close();
			}
			
			trustedCerts = new X509Certificate[(keyStore.size())];
			
			if( keyStore.size() == 0 )
				return;
				
			Enumeration en = keyStore.aliases();
			int i = 0;
			while( en.hasMoreElements() )
			{
				String alias = (String)en.nextElement();
				trustedCerts[i] = (X509Certificate)keyStore.getCertificate( alias );
				i++;
			}
		}
		catch( Exception e )
		{
			System.err.println( "Could not load java cacerts file '" + keyStoreFile.toString() + "' Error='" + e.getMessage() + "'" );
		}
	}
}
