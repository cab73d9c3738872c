package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.UtilException;
import com.ixdaria.backup.CryptoSettings;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Encryption and compression setting of a backup set, as the crypto string of each backup file
 * carries it: "cipher settings (as CryptoSettings encodes them),compression type,Y|N delta". The
 * encrypt key is not in it: it is set apart. Ciphers are keyed by the digest of the encrypt key; in
 * CBC mode the IV is the digest of the key and the stream's plain start position.
 */
public class BackupSetting
{
	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	private static final String DEFAULT_COMPRESSION = "GzipDefaultCompression";
	private static final String NO_COMPRESSION = "NoCompression";

	private CryptoSettings cipherSettings = new CryptoSettings();
	private String compressionType = DEFAULT_COMPRESSION;
	private boolean deltaEnabled = true;
	private String encryptKey = "";
	private String name = null;

	/**
	 * No encryption, default compression, delta on.
	 */
	public static BackupSetting getDefault()
	{
		return new BackupSetting();
	}

	/** The name of the backup set the setting is of; null for a default setting. */
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setCrypto(String crypto)
	{
		String[] fields = crypto.split(",");
		cipherSettings.decodeSettings(fields[0]);
		compressionType = fields.length > 1 ? fields[1] : DEFAULT_COMPRESSION;
		deltaEnabled = fields.length <= 2 || "Y".equals(fields[2]);
	}

	public String toCryptoString()
	{
		return cipherSettings.encodeSettings() + "," + compressionType + "," + (deltaEnabled ? "Y" : "N");
	}

	/** The crypto string the files stored with this setting carry. */
	public String getCryptoCode()
	{
		return toCryptoString();
	}

	public void setCipherSettings(CryptoSettings cipherSettings)
	{
		this.cipherSettings = cipherSettings;
	}

	public void setEncryptKey(String key)
	{
		encryptKey = key;
	}

	public String getEncryptionKey()
	{
		return encryptKey;
	}

	/** The cipher's algorithm; "" when the set is not encrypted. */
	public String getAlgorithm()
	{
		return cipherSettings.getAlgorithm();
	}

	public String getMode()
	{
		return cipherSettings.getMode();
	}

	/** The key length in bits. */
	public String getKeyLength()
	{
		return cipherSettings.getKeySizeString();
	}

	public void setDeltaEnabled(boolean enabled)
	{
		deltaEnabled = enabled;
	}

	public String getCompressionType()
	{
		return compressionType;
	}

	public boolean isCompressionDisabled()
	{
		return NO_COMPRESSION.equals(compressionType);
	}

	/**
	 * @return null when the setting has no encryption
	 */
	public StreamCipher getEncryptCipher(String key, long position) throws GeneralSecurityException
	{
		return createCipher(Cipher.ENCRYPT_MODE, key, position);
	}

	/**
	 * @return null when the setting has no encryption
	 */
	public StreamCipher getDecryptCipher(String key, long position) throws GeneralSecurityException
	{
		return createCipher(Cipher.DECRYPT_MODE, key, position);
	}

	/**
	 * The plain bytes of a whole backup file as stored (as EncryptedRafOutputStream and
	 * EncryptingInputStream write it): records of an encrypted length, a plain length and the block,
	 * each decrypted from its plain position on, then decompressed unless compression is off, up to
	 * the 0x7fffffff mark of the trailer.
	 */
	public InputStream getDecryptedStream(InputStream in, int bufferSize)
		throws IOException, CryptoException, InvalidKeyException, NoSuchAlgorithmException
	{
		// the setting's cipher is checked once before any block is read
		StreamCipher sc;
		try
		{
			sc = getDecryptCipher(encryptKey, 0);
		}
		catch (InvalidKeyException | NoSuchAlgorithmException e)
		{
			throw e;
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException("[BackupSetting.getDecryptedStream] " + e.getMessage());
		}
		return new BufferedInputStream(new BlockReader(in), bufferSize);
	}

	/**
	 * Gives the plain bytes of the blocks of a stored file one block after another.
	 */
	private class BlockReader extends InputStream
	{
		private final DataInputStream in;
		private InputStream block = null;
		private long position = 0L;
		private boolean ended = false;

		BlockReader(InputStream in)
		{
			this.in = new DataInputStream(in);
		}

		public int read() throws IOException
		{
			byte[] b = new byte[1];
			return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
		}

		public int read(byte[] b, int off, int len) throws IOException
		{
			while (!ended)
			{
				if (block != null)
				{
					int n = block.read(b, off, len);
					if (n != -1)
						return n;
					block = null;
				}
				nextBlock();
			}
			return -1;
		}

		private void nextBlock() throws IOException
		{
			int encryptedLength;
			try
			{
				encryptedLength = in.readInt();
			}
			catch (EOFException e)
			{
				ended = true;
				return;
			}
			// the trailer (block index and footer) holds no data; it is read to the end all the
			// same, as the stream's checksum covers the whole stored file
			if (encryptedLength == Integer.MAX_VALUE)
			{
				byte[] rest = new byte[8192];
				while (in.read(rest) != -1)
					;
				ended = true;
				return;
			}
			int plainLength = in.readInt();
			byte[] data = new byte[encryptedLength];
			in.readFully(data);
			StreamCipher sc;
			try
			{
				sc = getDecryptCipher(encryptKey, position);
			}
			catch (GeneralSecurityException e)
			{
				throw new IOException("[BackupSetting.getDecryptedStream] " + e.getMessage(), e);
			}
			position += plainLength;
			InputStream stored = new ByteArrayInputStream(data);
			BufferedInputStream plain = new BufferedInputStream(sc == null ? stored : new CryptoInputStream(stored, sc));
			try
			{
				block = isCompressionDisabled() ? plain : new ChecksumInputStream(plain);
			}
			catch (UtilException.NotInGZIPFormatException e)
			{
				// mostly a wrong key; the restore asks for another one on this message
				throw new IOException("NotInGZipFormat");
			}
		}

		public void close() throws IOException
		{
			in.close();
		}
	}

	private StreamCipher createCipher(int opmode, String key, long position) throws GeneralSecurityException
	{
		String algorithm = cipherSettings.getAlgorithm();
		if ("".equals(algorithm))
			return null;
		byte[] keyBytes = digest(utf8(key));
		Cipher cipher = Cipher.getInstance(algorithm + "/" + cipherSettings.getMode() + "/" + cipherSettings.getPadding(), "BC");
		SecretKeySpec keySpec = new SecretKeySpec(keyBytes, algorithm);
		if ("CBC".equals(cipherSettings.getMode()))
		{
			byte[] seed = new byte[keyBytes.length + 8];
			System.arraycopy(keyBytes, 0, seed, 0, keyBytes.length);
			for (int i = 0; i < 8; i++)
				seed[keyBytes.length + i] = (byte) (position >>> (56 - 8 * i));
			cipher.init(opmode, keySpec, new IvParameterSpec(digest(seed), 0, cipher.getBlockSize()));
		}
		else
		{
			cipher.init(opmode, keySpec);
		}
		return new StreamCipher(cipher);
	}

	/**
	 * MD5 for 128-bit keys, SHA-256 and SHA-512 for the larger ones, as CryptoSettings picks them.
	 */
	private byte[] digest(byte[] data) throws NoSuchAlgorithmException
	{
		int keySize = cipherSettings.getKeySize();
		String name = keySize == 256 ? "SHA-256" : keySize == 512 ? "SHA-512" : "MD5";
		return MessageDigest.getInstance(name).digest(data);
	}

	private static byte[] utf8(String s)
	{
		try
		{
			return s.getBytes("UTF8");
		}
		catch (UnsupportedEncodingException e)
		{
			return s.getBytes();
		}
	}
}
