/*
 * Holds the cipher settings for a backup (password, algorithm name, mode, padding, key size,
 * compress and checksum flags), plus a random two-byte salt and an iteration count, and turns them
 * into initialised CipherEngine objects. Keys come from feeding the password through the
 * update/doFinal interface of Cipher128, Cipher256 or Cipher512. initEncryptCipher and
 * initDecryptCipher use the salted, iterated key and an IV derived from that key. createEncryptor
 * and createDecryptor use an unsalted key and an IV built from a seed the caller passes in.
 * packSettings and loadSettings carry every setting except the password in one decimal long, and
 * an empty algorithm makes all four factory methods return null.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.util.ByteUtil;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Random;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Crypto
{
	private String password = "";

	private String algorithm = "";

	private String mode = "";

	private String padding = "";

	/**
	 * Two salt bytes, replaced by random bytes in the full constructor; loadSettings overwrites
	 * them in place, so the array length stays two.
	 */
	private byte[] salt = { 0, 0 };

	/**
	 * Number of times the salted password is fed in before doFinal; zero switches encryptPayload
	 * to an unsalted Cipher128 result.
	 */
	private int iterations = 0;

	/**
	 * Only 128, 256 and 512 select their own class and packed flag; any other value derives keys
	 * with Cipher128 and gets no flag from packSettings.
	 */
	private int keySize = 128;

	private boolean compress = false;

	private boolean checksum = false;

	private static Random random;
	/**
	 * Registers the BouncyCastle security provider once, when the class loads; every factory
	 * method below asks for provider "BC".
	 */
	static
	{
		Security.addProvider(new BouncyCastleProvider());
		random = new Random();
	}

	public Crypto()
	{
		this("", "", "ECB", "PKCS7Padding");
	}

	public Crypto(String password, String algorithm, String mode, String padding)
	{
		this(password, algorithm, mode, padding, 128);
	}

	public Crypto(String password, String algorithm, String mode, String padding, int keySize)
	{
		this(password, algorithm, mode, padding, keySize, false);
	}

	public Crypto(String password, String algorithm, String mode, String padding, int keySize, boolean compress)
	{
		this(password, algorithm, mode, padding, keySize, compress, false);
	}

	/**
	 * Every shorter constructor ends here, so each instance gets a fresh salt and iteration count;
	 * clone and loadSettings overwrite both when existing settings must be kept.
	 */
	public Crypto(String password, String algorithm, String mode, String padding, int keySize, boolean compress, boolean checksum)
	{
		this.password = password;
		this.algorithm = algorithm;
		this.mode = mode;
		this.padding = padding;
		this.keySize = keySize;
		this.compress = compress;
		this.checksum = checksum;

		salt = new byte[2];
		random.nextBytes(salt);
		// The low four bits of the clock give 0..15, so iterations lies in 16..31, well inside the
		// 12-bit field that loadSettings reads back.
		iterations = 16
			+ (int) (System.currentTimeMillis() & 15);
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getAlgorithm()
	{
		return algorithm;
	}

	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}

	public String getMode()
	{
		return mode;
	}

	public void setMode(String mode)
	{
		this.mode = mode;
	}

	public String getPadding()
	{
		return padding;
	}

	public void setPadding(String padding)
	{
		this.padding = padding;
	}

	public boolean is128Bit()
	{
		return 128 == keySize;
	}

	public String getKeySizeText()
	{
		return Integer.toString(keySize);
	}

	public int getKeySize()
	{
		return keySize;
	}

	/**
	 * Throws NumberFormatException for text that is not a decimal integer; the value is not
	 * checked against 128, 256 or 512.
	 */
	public void setKeySize(String keySize)
	{
		this.keySize = Integer.parseInt(keySize);
	}

	private byte[] applyCipher512(byte[] password)
	{
		Cipher512 cipher = new Cipher512();
		byte[] digest = new byte[cipher.getDigestSize()];
		cipher.update(password, 0, password.length);
		cipher.doFinal(digest, 0);
		return digest;
	}

	private byte[] applyCipher256(byte[] password)
	{
		Cipher256 cipher = new Cipher256();
		byte[] digest = new byte[cipher.getDigestSize()];
		cipher.update(password, 0, password.length);
		cipher.doFinal(digest, 0);
		return digest;
	}

	private byte[] applyCipher128(byte[] password)
	{
		Cipher128 cipher = new Cipher128();
		byte[] digest = new byte[cipher.getDigestSize()];
		cipher.update(password, 0, password.length);
		cipher.doFinal(digest, 0);
		return digest;
	}

	/**
	 * Derives key bytes from the given password with this object's salt, iterations and key size;
	 * initEncryptCipher passes the stored password here, giving the same bytes that
	 * initDecryptCipher computes directly.
	 */
	public byte[] encryptText(String password)
	{
		return encryptPayload(password, salt, iterations, keySize);
	}

	private byte[] encryptPayload(String password, byte[] salt, int iterations, int keySize)
	{
		byte[] digest = null;
		KeyedTransform cipher = null;

		// The key size picks the class, and that class decides the length of the key bytes handed
		// to KeyParameters.
		if (keySize == 128)
		{
			cipher = new Cipher128();
		}
		else if (keySize == 256)
		{
			cipher = new Cipher256();
		}
		else if (keySize == 512)
		{
			cipher = new Cipher512();
		}
		else
		{
			// any other key size falls back to 128
			cipher = new Cipher128();
		}
		// Starts with the platform-default encoding and then replaces it with UTF-8; the default
		// survives only if UTF8 is unsupported.
		byte[] data = password.getBytes();
		try
		{
			data = password.getBytes("UTF8");
		}
		catch (UnsupportedEncodingException ex)
		{
			ex.printStackTrace();
		}

		// With zero iterations, the salt and the class chosen above are ignored, and the key is
		// the Cipher128 result of the bare password.
		if (iterations == 0)
		{
			return applyCipher128(data);
		}

		// Password bytes followed by the salt: a 3-byte password and a 2-byte salt give 5 bytes,
		// which with iterations = 20 puts 100 bytes into one cipher before doFinal.
		byte[] salted = new byte[salt.length + data.length];
		System.arraycopy(data, 0, salted, 0, data.length);
		System.arraycopy(salt, 0, salted, data.length, salt.length);

		for (int i = 0; i < iterations; i++)
		{
			cipher.update(salted, 0, salted.length);
		}

		digest = new byte[cipher.getDigestSize()];
		cipher.doFinal(digest, 0);

		return digest;
	}

	/**
	 * Key is the Cipher256 result of the password's default-charset bytes, with no salt or
	 * iterations, and the IV comes only from seed; createDecryptor mirrors this, so both sides
	 * must use the same password and seed for a block.
	 */
	public CipherEngine createEncryptor(String password, long seed) throws BackupException, PaddingException, InvalidKeyException,
																	 NoSuchAlgorithmException
	{
		CipherEngine transformEngine = null;
		if ("".equals(algorithm))
		{
			return null;
		}

		{
			byte[] passwordDigest = applyCipher256(password.getBytes());
			KeyParameters keyParams = new KeyParameters(passwordDigest, algorithm);

			transformEngine = CipherEngine.getInstance(algorithm + "/" + mode + "/" + padding, "BC");

			byte[] iv = null;
			{
				iv = new byte[16];
				byte[] seedBytes = ByteUtil.longToBytes(seed);
				for (int h=0; h<2; h++)
				{
					for (int i=0; i<8; i++)
					{
						iv[h+i] = seedBytes[i];
					}
				}
			}
			// mode 1: encrypt
			transformEngine.init(1, keyParams, new InitVector(iv, 0, transformEngine.getBlockSize()));
		}

		return transformEngine;
	}
	
	/**
	 * CBC needs an IV, derived here by running the key bytes once more through the class chosen by
	 * key size; other modes are initialised without one.
	 */
	public CipherEngine initEncryptCipher() throws BackupException, PaddingException, InvalidKeyException, NoSuchAlgorithmException
	{
		CipherEngine transformEngine = null;
		if (algorithm.equals(""))
		{
			return null;
		}

		byte[] passwordDigest = encryptText(password);
		KeyParameters keyParams = new KeyParameters(passwordDigest, algorithm);

		transformEngine = CipherEngine.getInstance(algorithm + "/" + mode + "/" + padding, "BC");

		if ("CBC".equals(mode))
		{
			byte[] iv = null;
			if (keySize == 128)
			{
				iv = applyCipher128(passwordDigest);
			}
			else if (keySize == 256)
			{
				iv = applyCipher256(passwordDigest);
			}
			else if (keySize == 512)
			{
				iv = applyCipher512(passwordDigest);
			}
			else
			{
				iv = applyCipher128(passwordDigest);
			}

			// mode 1: encrypt
			transformEngine.init(1, keyParams, new InitVector(iv, 0, transformEngine.getBlockSize()));
		}
		else
		{
			transformEngine.init(1, keyParams);
		}

		return transformEngine;
	}

	/**
	 * Gives the matching decryptor only when salt, iterations and the other settings equal those
	 * used to encrypt, normally after loadSettings with the string the encrypting side packed.
	 */
	public CipherEngine initDecryptCipher() throws BackupException, PaddingException, InvalidKeyException, NoSuchAlgorithmException
	{
		CipherEngine transformEngine = null;
		if (algorithm.equals(""))
		{
			return null;
		}

		// Same derivation as encryptText with the stored password, so the encrypt and decrypt keys
		// match.
		byte[] passwordDigest = encryptPayload(password, salt, iterations, keySize);
		KeyParameters keyParams = new KeyParameters(passwordDigest, algorithm);

		transformEngine = CipherEngine.getInstance(algorithm + "/" + mode + "/" + padding, "BC");

		if ("CBC".equals(mode))
		{
			byte[] iv = null;
			if (keySize == 128)
			{
				iv = applyCipher128(passwordDigest);
			}
			else if (keySize == 256)
			{
				iv = applyCipher256(passwordDigest);
			}
			else if (keySize == 512)
			{
				iv = applyCipher512(passwordDigest);
			}
			else
			{
				iv = applyCipher128(passwordDigest);
			}

			// mode 2: decrypt
			transformEngine.init(2, keyParams, new InitVector(iv, 0, transformEngine.getBlockSize()));
		}
		else
		{
			transformEngine.init(2, keyParams);
		}

		return transformEngine;
	}

	/**
	 * Decrypting twin of createEncryptor, with an identical key and seed-based IV;
	 * DecryptedBlockInputStream passes each block's decrypted start offset as the seed.
	 */
	public CipherEngine createDecryptor(String password, long seed) throws BackupException, PaddingException, InvalidKeyException,
																	 NoSuchAlgorithmException
	{
		CipherEngine transformEngine = null;
		if (algorithm.equals(""))
		{
			return null;
		}

		{
			byte[] passwordDigest = applyCipher256(password.getBytes());
			KeyParameters keyParams = new KeyParameters(passwordDigest, algorithm);

			transformEngine = CipherEngine.getInstance(algorithm + "/" + mode + "/" + padding, "BC");

			byte[] iv = null;
			{					
				iv = new byte[16];
				byte[] seedBytes = ByteUtil.longToBytes(seed);
				for (int h=0; h<2; h++)
				{
					for (int i=0; i<8; i++)
					{
						iv[h+i] = seedBytes[i];
					}
				}
			}

			// mode 2: decrypt
			transformEngine.init(2, keyParams, new InitVector(iv, 0, transformEngine.getBlockSize()));
		}


		return transformEngine;
	}

	/**
	 * Parses the decimal long from packSettings and throws NumberFormatException on bad text. A
	 * group with no bit set leaves its current value, and compress and checksum are only ever set
	 * to true here, never cleared.
	 */
	public void loadSettings(String textPacked)
	{
		long packed = Long.parseLong(textPacked);

		// Bits 0 to 5 select the algorithm, checked in order so the lowest set bit wins; bit 0
		// means no encryption. Bits 8 and 9 give the mode and bits 12 and 13 give the padding.
		if ((packed & 0x1) != 0)
			setAlgorithm("");
		else if ((packed & 0x2) != 0)
			setAlgorithm("Twofish");
		else if ((packed & 0x4) != 0)
			setAlgorithm("Blowfish");
		else if ((packed & 0x8) != 0)
			setAlgorithm("DESede");
		else if ((packed & 0x10) != 0)
			setAlgorithm("AES");
		else if ((packed & 0x20) != 0)
			setAlgorithm("IDEA");

		if ((packed & 0x100) != 0)
			setMode("ECB");
		else if ((packed & 0x200) != 0)
			setMode("CBC");

		if ((packed & 0x1000) != 0)
			setPadding("NoPadding");
		else if ((packed & 0x2000) != 0)
			setPadding("PKCS7Padding");

		// Bits 16 to 31 hold the salt, low byte first: 0xFF05 there gives salt[0] = 0x05 and
		// salt[1] = (byte) 0xFF.
		long saltValue = packed & 0xffff0000L;
		saltValue = saltValue >>> 16;
		salt[0] = (byte) (saltValue & 0xff);
		salt[1] = (byte) ((saltValue >>> 8) & 0xff);
		// Bits 32 to 43 hold the iteration count, so at most 4095 survives a round trip.
		iterations = (int) ((packed & 0xfff00000000l) >>> 32);

		// Bits 44, 45 and 46 give the key size, bit 48 sets compress and bit 49 sets checksum.
		if ((packed & 0x100000000000l) != 0)
		{	
			keySize = 128;
		}
		else if ((packed & 0x200000000000l) != 0)
		{
			keySize = 256;
		}
		else if ((packed & 0x400000000000l) != 0)
		{
			keySize = 512;
		}
		
		if ((packed & 0x1000000000000l) != 0)
		{
			compress = true;
		}

		if ((packed & 0x2000000000000l) != 0)
		{
			checksum = true;
		}
	}

	/**
	 * Inverse of loadSettings. A value with no assigned flag, such as an unlisted algorithm or a
	 * key size other than 128, 256 or 512, leaves its bits zero.
	 */
	public String packSettings()
	{
		long packed = 0L;

		if (algorithm.equals(""))
			packed |= 0x1;
		else if (algorithm.equals("Twofish"))
			packed |= 0x2;
		else if (algorithm.equals("Blowfish"))
			packed |= 0x4;
		else if (algorithm.equals("DESede"))
			packed |= 0x8;
		else if (algorithm.equals("AES"))
			packed |= 0x10;
		else if (algorithm.equals("IDEA"))
			packed |= 0x20;
		else if (algorithm.equals(""))
			packed |= 0x1;

		if (mode.equals("ECB"))
			packed |= 0x100;
		else if (mode.equals("CBC"))
			packed |= 0x200;

		if (padding.equals("NoPadding"))
			packed |= 0x1000;
		else if (padding.equals("PKCS7Padding"))
			packed |= 0x2000;

		// Adding 256 turns a negative byte into 0..255 before the shift, so sign extension cannot
		// spill into higher fields; salt {5, -1} contributes 5 << 16 and 255 << 24.
		if (salt[0] < 0)
			packed |= (long) (salt[0] + 256) << 16;
		else
			packed |= (long) salt[0] << 16;
		if (salt[1] < 0)
			packed |= (long) (salt[1] + 256) << 24;
		else
			packed |= (long) salt[1] << 24;

		// Shifted in unmasked; counts up to 4095 stay inside the 12 bits that loadSettings reads.
		packed |= (long) iterations << 32;

		if (keySize == 128)
			packed |= 0x100000000000l;
		else if (keySize == 256)
			packed |= 0x200000000000l;
		else if (keySize == 512)
			packed |= 0x400000000000l;
		
		
		if (compress)
		{
			packed |= 0x1000000000000l;
		}

		if (checksum)
		{
			packed |= 0x2000000000000l;
		}

		return Long.toString(packed);
	}

	@Override
	public String toString()
	{
		return "Crypto";
	}

	public void setCompress(boolean compress)
	{
		this.compress = compress;
	}

	public boolean isCompress()
	{
		return compress;
	}

	public boolean isChecksum()
	{
		return checksum;
	}

	@Override
	public Object clone()
	{
		// The constructor draws a new salt and iteration count, so both are copied afterwards, and
		// the salt array is cloned so the two objects do not share it.
		Crypto copy = new Crypto(password, algorithm, mode, padding, keySize, compress, checksum);
		copy.salt = salt.clone();
		copy.iterations = iterations;
		return copy;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof Crypto))
		{
			return false;
		}
		else
		{
			Crypto target = (Crypto) obj;
			// Salt and iterations are not compared, so two equal instances can still derive
			// different keys.
			return password.equals(target.getPassword()) && algorithm.equals(target.getAlgorithm()) && mode.equals(target.getMode())
				&& padding.equals(target.getPadding()) && keySize == target.getKeySize() && compress == target.isCompress()
				&& checksum == target.isChecksum();
		}
	}

	/**
	 * Every factory method returns null for these settings because the algorithm is empty.
	 */
	public static Crypto createEmpty()
	{
		return new Crypto("", "", "", "");
	}

}
