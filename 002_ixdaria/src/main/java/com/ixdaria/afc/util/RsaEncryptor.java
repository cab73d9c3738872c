/*
 * Encrypts text with a fixed public key built from a hexadecimal modulus and the exponent 0x10001
 * (65537), using the algorithm and transformation names held by CipherUtil. encryptBytes loads the
 * key on every call and splits the input into 245-byte chunks. It encrypts each chunk with a
 * separate doFinal call and joins the results before turning them into text with ByteEncoder.
 * encrypt wraps this for strings and returns an empty string when any step throws.
 */
package com.ixdaria.afc.util;

import com.ixdaria.encryptedio.ByteEncoder;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

class RsaEncryptor{
    public RsaEncryptor() {

    }

    public String encrypt(String plainText) {
        try {
            // getBytes() uses the platform default charset, so the same text can yield different
            // bytes on differently configured machines.
            byte[] srcdata = plainText.getBytes();
            return encryptBytes(srcdata).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static RSAPublicKey loadPublicKey()
        throws NoSuchAlgorithmException, InvalidKeySpecException {

        BigInteger modulus = new BigInteger("88f07ed4cc3ffc7471515140c78510befc402d93939744aafd49b4e47d4d30b78ce551ac6625c51398bd17712dc2ae7608f929c77ed1a81076d695525ec3eb867c115461fb76e8fd92acf17f9e8981636dc5211d910892b41f219eb0ca589268183bda76b1c0bf41c0c0b98ee257f3f072020bda682c14ba345cfd7efdef95310da7649a58aa85041ead7048619706787b67c70540f05fe2fa5ad8e4f6b4bef527155c128b6136fd3a9ffc5a938b94df580f4a124a68411774ead9fd4350efe4484fbc560230f14c47347af1d7534ec3a8ec161eadd41df7855115800030db7b8d768c389d593ec0e4f9ef6bf14b3246722bfd01680131688461b6608db36eb3", 16);
        BigInteger exponent = new BigInteger("10001", 16);
        RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
        KeyFactory factory = KeyFactory.getInstance(CipherUtil.keyAlgorithm);
        return (RSAPublicKey) factory.generatePublic(spec);
    }

    public static final String encryptBytes(byte[] data)
        throws InvalidKeyException,
               NoSuchAlgorithmException,
               InvalidKeySpecException,
               BadPaddingException,
               IllegalBlockSizeException,
               NoSuchPaddingException {
        
        //
        // Get the public key used as the encryption key.
        //
        RSAPublicKey publicKey = loadPublicKey();

        //
        // Now encrypt the data. We use Cipher.doFinal()
        // to do the job.  It should be initialized for
        // encryption with the correct key first.
        //
        Cipher cipher = Cipher.getInstance(CipherUtil.cipherTransformation);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey, new SecureRandom("+cjEyNzd2d/V".getBytes()));

        byte[] encr = null;
        // RSA encrypts a limited amount of data per call, so process
        // the data one chunk at a time
        int blockSize = 245;
        // Null or empty data skips the loop and leaves encr null, which encodeBase64 dereferences.
        // encrypt then catches the resulting exception and returns an empty string.
        int len = data == null ? 0 : data.length;
        // doFinal returns the cipher to its initialised state, so one cipher serves every chunk;
        // 600 bytes are processed as 245, 245 and 110.
        for(int i=0; i < len; i+=blockSize) {
            byte[] updateChunk = cipher.doFinal(data, i, (i + blockSize) > len ? (len - i) : blockSize);
            encr = CipherUtil.concat(encr, updateChunk);
        }

        return encodeBase64(encr);
    }
    
    private static String encodeBase64 (byte[] value) {
        return ByteEncoder.encode(value, 0, value.length);
    } 
}
