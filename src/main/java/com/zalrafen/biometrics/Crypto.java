/*
 * Wraps javax.crypto for AES and Triple DES (DESede): each public method fixes a key length,
 * algorithm name, transformation and IV, then delegates to the shared private encrypt and decrypt
 * helpers. Every key first passes through padKey, which truncates it or zero-fills it to exactly
 * the length the algorithm expects. Errors from the cipher are not thrown; the helpers log them
 * and return null, so callers must check every result for null. Random keys come from one shared
 * SecureRandom instance.
 */
package com.zalrafen.biometrics;

import android.util.Log;

import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * These are basic cryptographic functions to make it easier to encrypt data.
 */
public class Crypto {

    /**
     * One SecureRandom shared by every rndKey call, so aesRandomKey and des3RandomKey draw from
     * the same generator.
     */
    private static Random rnd = new SecureRandom();
    /**
     * 32 bytes is a 256-bit AES key.
     */
    public static final int AES_KEY_LENGTH = 32;
    /**
     * 24 bytes is the three 8-byte DES keys that DESede takes.
     */
    public static final int DES3_KEY_LENGTH = 24;
    /**
     * Eight bytes, the DES block size, which is the IV length CBC mode requires; every DESede call
     * uses this same array.
     */
    private static byte[] ivZeroes = {0, 0, 0, 0, 0, 0, 0, 0};

    private static byte[] rndKey(int length) {
        byte[] key = new byte[length];
        rnd.nextBytes(key);
        return key;
    }

    /**
     * Returns the caller's own array, not a copy, when it already has the right length. Otherwise
     * it builds a new array that truncates or zero-fills: a 5-byte key padded to 32 keeps those 5
     * bytes followed by 27 zeros, and a 40-byte key keeps only its first 32 bytes.
     */
    private static byte[] padKey(byte[] key, int length) {
        if (length == key.length) {
            return key;
        } else {
            byte[] r = new byte[length];
            System.arraycopy(key, 0, r, 0, Math.min(key.length, r.length));
            return r;
        }
    }

    /**
     * UTF-8 can use several bytes per character, so "é" takes 2 of the key bytes. A null phrase
     * throws inside the try and yields null.
     */
    private static byte[] keyFromPhrase(String phrase, int length) {
        try {
            return padKey(phrase.getBytes("UTF-8"), length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * padKey runs before the try, so a null key throws NullPointerException instead of returning
     * null. A null IV selects the init overload without parameters, which the ECB transformation
     * uses. Any failure inside the try, such as a bad transformation or null data, is logged at
     * debug level and turned into null.
     */
    private static byte[] encrypt(byte[] key, byte[] data, int keyLength, String algorithm, String transformation, byte[] IV) {
        byte[] keyBytes = padKey(key, keyLength);
        try {
            SecretKey k = new SecretKeySpec(keyBytes, algorithm);
            Cipher c = Cipher.getInstance(transformation);

            if (IV != null) {
                c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(IV));
            } else {
                c.init(Cipher.ENCRYPT_MODE, k);
            }

            return c.doFinal(data);
        } catch (Exception e) {
            Log.d("ENCRYPTION ERROR", e.getMessage());
            return null;
        }
    }

    /**
     * Encodes the text as UTF-8 before encrypting; an encoding failure returns null without
     * logging.
     */
    private static byte[] encrypt(byte[] key, String data, int keyLength, String algorithm, String transformation, byte[] IV) {
        try {
            byte[] d = data.getBytes("UTF-8");
            return encrypt(key, d, keyLength, algorithm, transformation, IV);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Mirrors encrypt, so decryption needs the same key, key length, transformation and IV that
     * were used to encrypt. A wrong key or altered ciphertext that fails the padding check gives
     * null.
     */
    private static byte[] decrypt(byte[] key, byte[] enc, int keyLength, String algorithm, String transformation, byte[] IV) {
        byte[] keyBytes = padKey(key, keyLength);
        try {
            SecretKey k = new SecretKeySpec(keyBytes, algorithm);
            Cipher c = Cipher.getInstance(transformation);

            if (IV != null) {
                c.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(IV));
            } else {
                c.init(Cipher.DECRYPT_MODE, k);
            }

            return c.doFinal(enc);
        } catch (Exception e) {
            Log.d("DECRYPTION ERROR: ", e.getMessage());
            return null;
        }
    }

    /**
     * Decodes with the platform default charset, which is UTF-8 on Android and so matches the
     * UTF-8 encoding in the String encrypt overload.
     */
    private static String decryptToString(byte[] key, byte[] enc, int keyLength, String algorithm, String transformation, byte[] IV) {
        byte[] d = decrypt(key, enc, keyLength, algorithm, transformation, IV);
        if (d == null) {
            return null;
        } else {
            return new String(d);
        }
    }

    public static byte[] aesRandomKey() {
        return rndKey(AES_KEY_LENGTH);
    }

    /**
     * Pad the key to 32 bytes.  This does NOT "parse" the key.  Use aesKeyFromPhrase when the key is a string.
     */
    public static byte[] aesPadKey(byte[] key) {
        // Accepts key bytes as they are; use aesKeyFromPhrase for text.
        return padKey(key, AES_KEY_LENGTH);
    }

    public static byte[] aesKeyFromPhrase(String phrase) {
        // "secret" becomes its 6 bytes followed by 26 zeros.
        return keyFromPhrase(phrase, AES_KEY_LENGTH);
    }

    /**
     * A null array throws NullPointerException.
     */
    public static boolean aesKeyLengthCorrect(byte[] k) {
        return AES_KEY_LENGTH == k.length;
    }

    /**
     * AES works in 16-byte blocks and PKCS5 padding always adds at least one byte, so 20 bytes of
     * data encrypt to 32 and exactly 16 bytes also encrypt to 32.
     */
    public static byte[] aesEncrypt(byte[] key, byte[] data) {
        return encrypt(key, data, AES_KEY_LENGTH, "AES", "AES/ECB/PKCS5Padding", null);
    }

    public static byte[] aesEncrypt(byte[] key, String data) {
        return encrypt(key, data, AES_KEY_LENGTH, "AES", "AES/ECB/PKCS5Padding", null);
    }

    /**
     * Ciphertext whose length is not a multiple of 16 fails and returns null.
     */
    public static byte[] aesDecrypt(byte[] key, byte[] enc) {
        return decrypt(key, enc, AES_KEY_LENGTH, "AES", "AES/ECB/PKCS5Padding", null);
    }

    public static String aesDecryptToString(byte[] key, byte[] enc) {
        return decryptToString(key, enc, AES_KEY_LENGTH, "AES", "AES/ECB/PKCS5Padding", null);
    }

    public static byte[] des3RandomKey() {
        // Draws 24 bytes from the shared generator.
        return rndKey(DES3_KEY_LENGTH);
    }

    public static byte[] des3PadKey(byte[] key) {
        return padKey(key, DES3_KEY_LENGTH);
    }

    public static byte[] des3KeyFromPhrase(String phrase) {
        return keyFromPhrase(phrase, DES3_KEY_LENGTH);
    }

    public static boolean des3KeyLengthCorrect(byte[] k) {
        return DES3_KEY_LENGTH == k.length;
    }

    /**
     * DESede works in 8-byte blocks, so 10 bytes of data encrypt to 16 bytes. CBC mode starts from
     * ivZeroes.
     */
    public static byte[] des3Encrypt(byte[] key, byte[] data) {
        return encrypt(key, data, DES3_KEY_LENGTH, "DESede", "DESede/CBC/PKCS5Padding", ivZeroes);
    }

    public static byte[] des3Encrypt(byte[] key, String data) {
        return encrypt(key, data, DES3_KEY_LENGTH, "DESede", "DESede/CBC/PKCS5Padding", ivZeroes);
    }

    /**
     * Uses the same ivZeroes as encryption; a different IV would garble the first block.
     */
    public static byte[] des3Decrypt(byte[] key, byte[] enc) {
        return decrypt(key, enc, DES3_KEY_LENGTH, "DESede", "DESede/CBC/PKCS5Padding", ivZeroes);
    }

    public static String des3DecryptToString(byte[] key, byte[] enc) {
        return decryptToString(key, enc, DES3_KEY_LENGTH, "DESede", "DESede/CBC/PKCS5Padding", ivZeroes);
    }
}
