/*
 * Holds a backup's cipher choice (algorithm, mode, padding, key size) and password. It derives a
 * key from the password and builds ciphers through the Bouncy Castle provider registered in the
 * static block. createEncryptCipher calls newKeyBytes, which draws and stores a fresh salt and
 * iteration count. encodeSettings packs these, together with the cipher choice, into a decimal
 * long string. decodeSettings restores them so that createDecryptCipher can re-derive the same
 * key. The encoded string must therefore be taken after the encrypt cipher is built, and decoded
 * before the decrypt cipher is built.
 */
package com.ixdaria.backup;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Random;

public class CryptoSettings {
	static {
		Security.addProvider( new BouncyCastleProvider());
		random = new SecureRandom();
	}

	/**
	 * Static initializers run in textual order. The block above assigns this field first, and this
	 * declaration has no initializer, so the SecureRandom is kept.
	 */
	private static Random random;
	private String password = "";
	private String algorithm = "";
	private String mode = "";
	private String padding = "";

	/**
	 * Two salt bytes, stored in bits 16-31 of the encoded settings.
	 */
	private byte[] salt = new byte[2];
	/**
	 * Zero until newKeyBytes or decodeSettings sets it. At zero, deriveKey falls back to a plain
	 * MD5 of the password.
	 */
	private int iterations = 0;
	private int keySize = 128;

	public CryptoSettings() {
		this("", "", "ECB", "PKCS7Padding");
	}

	public CryptoSettings( String password, String algorithm, String mode, String padding) {
		this(password, algorithm, mode, padding, 128);
	}

	public CryptoSettings( String password, String algorithm, String mode, String padding, int keySize) {
		this.password = password;
		this.algorithm = algorithm;
		this.mode = mode;
		this.padding = padding;
		this.keySize = keySize;
	}

	public final String getPassword() {
		return this.password;
	}

	public final void setPassword( String password) {
		this.password = password;
	}

	public final String getAlgorithm() {
		return this.algorithm;
	}

	public final void setAlgorithm( String algorithm) {
		this.algorithm = algorithm;
	}

	public final String getMode() {
		return this.mode;
	}

	public final void setMode( String mode) {
		this.mode = mode;
	}

	public final String getPadding() {
		return this.padding;
	}

	public final void setPadding( String padding) {
		this.padding = padding;
	}

	public final boolean isKeySize128() {
		return 128 == this.keySize;
	}

	public final String getKeySizeString() {
		return Integer.toString(this.keySize);
	}

	public final int getKeySize() {
		return this.keySize;
	}

	private final byte[] sha512( byte[] data) {
		SHA512Digest digest = new SHA512Digest();
		byte[] hash = new byte[digest.getDigestSize()];
		digest.update(data, 0, data.length);
		digest.doFinal(hash, 0);
		return hash;
	}

	private final byte[] sha256( byte[] data) {
		SHA256Digest digest = new SHA256Digest();
		byte[] hash = new byte[digest.getDigestSize()];
		digest.update(data, 0, data.length);
		digest.doFinal(hash, 0);
		return hash;
	}

	private final byte[] md5( byte[] data) {
		MD5Digest digest = new MD5Digest();
		byte[] hash = new byte[digest.getDigestSize()];
		digest.update(data, 0, data.length);
		digest.doFinal(hash, 0);
		return hash;
	}

	/**
	 * Overwrites the stored salt and sets iterations to a value in 16-31 on every call. Each new
	 * encrypt cipher therefore changes what encodeSettings returns.
	 */
	public final byte[] newKeyBytes( String password) {
		this.salt = new byte[2];
		random.nextBytes(this.salt);
		this.iterations = 16 + random.nextInt(16);
		return this.deriveKey(password, this.salt, this.iterations, this.keySize);
	}

	private final byte[] deriveKey( String password, byte[] salt, int iterations, int keySize) {
		Digest digest = null;
		// Picks the digest by key size: 128 uses MD5 (16-byte key), 256 uses SHA-256 (32 bytes),
		// 512 uses SHA-512 (64 bytes). Any other size uses MD5.
		if (keySize == 128) {
			digest = new MD5Digest();
		} else if (keySize == 256) {
			digest = new SHA256Digest();
		} else if (keySize == 512) {
			digest = new SHA512Digest();
		} else {
			digest = new MD5Digest();
		}

		byte[] passwordBytes;
		passwordBytes = password.getBytes();

		try {
			// Replaces the default-charset bytes with UTF-8. The earlier value remains only if
			// UTF8 is reported unsupported.
			passwordBytes = password.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (iterations != 0) {
			byte[] saltedBytes;
			saltedBytes = new byte[passwordBytes.length + salt.length];
			System.arraycopy(passwordBytes, 0, saltedBytes, 0, passwordBytes.length);
			System.arraycopy(salt, 0, saltedBytes, passwordBytes.length, salt.length);

			// The same password+salt bytes go into one digest repeatedly before a single doFinal.
			// For example, a 5-byte password with the 2-byte salt and 20 iterations hashes 140
			// bytes once.
			for (int round = 0; round < iterations; ++round) {
				digest.update(saltedBytes, 0, saltedBytes.length);
			}

			byte[] key = new byte[digest.getDigestSize()];
			digest.doFinal(key, 0);
			return key;
		} else {
			// With no iterations, the salt and the key size are ignored and the result is always a
			// 16-byte MD5.
			return this.md5(passwordBytes);
		}
	}

	public final Cipher createEncryptCipher() throws NoSuchPaddingException, BackupSettingException, InvalidKeyException,
			NoSuchAlgorithmException {
		// An empty algorithm means no encryption, and callers get null instead of a cipher.
		if (this.algorithm.equals("")) {
			return null;
		} else {
			byte[] keyBytes = this.newKeyBytes(this.password);
			SecretKeySpec keySpec = new SecretKeySpec( keyBytes, this.algorithm);
			// The transformation is built as algorithm/mode/padding, for example
			// "AES/CBC/PKCS7Padding".
			Cipher cipher = Cipher.getInstance(this.algorithm + "/" + this.mode + "/" + this.padding, Security.getProvider("BC"));
			if ("CBC".equals(this.mode)) {
				byte[] iv = null;
				// In CBC mode, the IV is a hash of the key, so the encrypting and decrypting sides
				// get the same IV without storing it. Only the first getBlockSize() bytes are
				// used; for example, 16 of the 32 bytes of SHA-256 for AES.
				if (this.keySize == 128) {
					iv = this.md5(keyBytes);
				} else if (this.keySize == 256) {
					iv = this.sha256(keyBytes);
				} else if (this.keySize == 512) {
					iv = this.sha512(keyBytes);
				} else {
					iv = this.md5(keyBytes);
				}

				try {
					// Mode 1 is Cipher.ENCRYPT_MODE.
					cipher.init( 1, keySpec, new IvParameterSpec( iv, 0, cipher.getBlockSize()));
				} catch (InvalidAlgorithmParameterException e) {
					// an IV the cipher refuses is a fault of the key it is derived from
					throw new InvalidKeyException(e);
				}
			} else {
				cipher.init( 1, keySpec);
			}

			return cipher;
		}
	}

	public final Cipher createDecryptCipher() throws NoSuchPaddingException, BackupSettingException, InvalidKeyException,
			NoSuchAlgorithmException {
		if (this.algorithm.equals("")) {
			return null;
		} else {
			// Uses the stored salt and iterations rather than fresh ones. These must come from
			// decodeSettings of the string encoded on the encrypting side, or the key will differ.
			byte[] keyBytes = this.deriveKey( this.password, this.salt, this.iterations, this.keySize);
			SecretKeySpec keySpec = new SecretKeySpec( keyBytes, this.algorithm);
			Cipher cipher = Cipher.getInstance(this.algorithm + "/" + this.mode + "/" + this.padding, Security.getProvider("BC"));
			if ("CBC".equals(this.mode)) {
				byte[] iv = null;
				if (this.keySize == 128) {
					iv = this.md5(keyBytes);
				} else if (this.keySize == 256) {
					iv = this.sha256(keyBytes);
				} else if (this.keySize == 512) {
					iv = this.sha512(keyBytes);
				} else {
					iv = this.md5(keyBytes);
				}

				try {
					// Mode 2 is Cipher.DECRYPT_MODE.
					cipher.init( 2, keySpec, new IvParameterSpec( iv, 0, cipher.getBlockSize()));
				} catch (InvalidAlgorithmParameterException e) {
					// an IV the cipher refuses is a fault of the key it is derived from
					throw new InvalidKeyException(e);
				}
			} else {
				cipher.init( 2, keySpec);
			}

			return cipher;
		}
	}

	// bit layout: algorithm (0-5), mode (8-9), padding (12-13), salt (16-31), iterations (32-43), key size (44-46)
	public final void decodeSettings( String encoded) {
		// A non-numeric string makes Long.parseLong throw NumberFormatException before any field
		// changes.
		long settings = Long.parseLong(encoded);
		// Within each group, the lowest set bit wins. A group with none of its bits set leaves the
		// current value unchanged.
		if ((settings & 1L) != 0L) {
			this.setAlgorithm("");
		} else if ((settings & 2L) != 0L) {
			this.setAlgorithm("Twofish");
		} else if ((settings & 4L) != 0L) {
			this.setAlgorithm("Blowfish");
		} else if ((settings & 8L) != 0L) {
			this.setAlgorithm("DESede");
		} else if ((settings & 16L) != 0L) {
			this.setAlgorithm("AES");
		} else if ((settings & 32L) != 0L) {
			this.setAlgorithm("IDEA");
		}

		if ((settings & 256L) != 0L) {
			this.setMode("ECB");
		} else if ((settings & 512L) != 0L) {
			this.setMode("CBC");
		}

		if ((settings & 4096L) != 0L) {
			this.setPadding("NoPadding");
		} else if ((settings & 8192L) != 0L) {
			this.setPadding("PKCS7Padding");
		}

		// Salt byte 0 comes from bits 16-23 and byte 1 from bits 24-31. The cast to byte turns
		// values 128-255 back into negative bytes.
		long saltBits = settings & 0xffff0000L;
		this.salt[0] = (byte) ((int) (saltBits >>> 16 & 0xffL));
		this.salt[1] = (byte) ((int) (saltBits >>> 24 & 0xffL));
		// The mask covers bits 32-43, so iteration counts up to 4095 round-trip.
		this.iterations = (int) ((settings & 0xfff00000000L) >>> 32);
		// The key-size flags are 2^44 for 128, 2^45 for 256 and 2^46 for 512.
		if ((settings & 17592186044416L) != 0L) {
			this.keySize = 128;
		} else if ((settings & 35184372088832L) != 0L) {
			this.keySize = 256;
		} else if ((settings & 70368744177664L) != 0L) {
			this.keySize = 512;
		}

	}

	public final String encodeSettings() {
		// The groups occupy separate bit ranges, so adding them equals OR-ing them. For example,
		// AES, CBC, PKCS7Padding, salt {0,0}, 20 iterations and key size 128 give
		// 16+512+8192+(20<<32)+2^44 = 17678085399056.
		long settings = 0L;
		if (this.algorithm.equals("")) {
			settings += 1L;
		} else if (this.algorithm.equals("Twofish")) {
			settings += 2L;
		} else if (this.algorithm.equals("Blowfish")) {
			settings += 4L;
		} else if (this.algorithm.equals("DESede")) {
			settings += 8L;
		} else if (this.algorithm.equals("AES")) {
			settings += 16L;
		} else if (this.algorithm.equals("IDEA")) {
			settings += 32L;
		} else if (this.algorithm.equals("")) {
			settings += 1L;
		}

		if (this.mode.equals("ECB")) {
			settings += 256L;
		} else if (this.mode.equals("CBC")) {
			settings += 512L;
		}

		if (this.padding.equals("NoPadding")) {
			settings += 4096L;
		} else if (this.padding.equals("PKCS7Padding")) {
			settings += 8192L;
		}

		// Bytes are signed, so 256 is added to negatives to store them as 0-255. For example, -1
		// is stored as 255 shifted into place.
		if (this.salt[0] < 0) {
			settings += (long) (this.salt[0] + 256) << 16;
		} else {
			settings += (long) this.salt[0] << 16;
		}

		if (this.salt[1] < 0) {
			settings += (long) (this.salt[1] + 256) << 24;
		} else {
			settings += (long) this.salt[1] << 24;
		}

		settings += (long) this.iterations << 32;
		if (this.keySize == 128) {
			settings += 17592186044416L;
		} else if (this.keySize == 256) {
			settings += 35184372088832L;
		} else if (this.keySize == 512) {
			settings += 70368744177664L;
		}

		return Long.toString(settings);
	}

	public final String toString() {
		return "Crypto";
	}

	/**
	 * Copies the configuration only. The copy starts with a zeroed salt and zero iterations, so it
	 * cannot decrypt data encrypted by this instance until settings are decoded into it.
	 */
	public final Object clone() {
		return new CryptoSettings( this.password, this.algorithm, this.mode, this.padding, this.keySize);
	}

	/**
	 * Salt and iterations take no part in equality.
	 */
	public final boolean equals( Object other) {
		if (other != null && other instanceof CryptoSettings) {
			CryptoSettings settings = (CryptoSettings) other;
			return this.password.equals(settings.getPassword()) && this.algorithm.equals(settings.getAlgorithm()) && this.mode.equals(settings.getMode())
					&& this.padding.equals(settings.getPadding()) && this.keySize == settings.getKeySize();
		} else {
			return false;
		}
	}

}
