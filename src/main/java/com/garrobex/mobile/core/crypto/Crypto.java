/*
 * encrypt and decrypt are stateless static calls that derive the same AES-256 key from the key
 * string each time. Both use one layout: the IV first, then the cipher text with its 16-byte tag
 * at the end.
 */
package com.garrobex.mobile.core.crypto;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short strings for storage. The AES key is the SHA-256 hash of the key string. Each
 * value gets a fresh random IV; the text out is Base64 of the IV followed by the AES/GCM cipher
 * text. GCM authenticates the value, so decrypting text that this class did not make with the
 * same key throws.
 */
public class Crypto {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * 12 bytes is the IV length GCM uses directly, with no extra derivation step.
     */
    private static final int IV_LENGTH = 12;
    /**
     * The full 128-bit tag that doFinal appends. A 5-byte text becomes 5 + 16 bytes, and Base64 of
     * 12 + 21 = 33 bytes is 44 characters.
     */
    private static final int TAG_BITS = 128;

    /**
     * Encrypts the UTF-8 bytes of text with the key derived from key.
     * 
     * @return Base64 text holding the IV and the cipher text
     */
    public static String encrypt(String key, String text) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV on each call is what lets one key encrypt many values; GCM loses secrecy and
        // authentication if an IV repeats under the same key.
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(key), new GCMParameterSpec(
                TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));

        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        // NO_WRAP keeps the text on one line with no newlines.
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Reverses encrypt. Throws when cipherText is not Base64, is too short, or was not made by
     * encrypt with the same key.
     */
    public static String decrypt(String key, String cipherText) throws Exception {
        byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The GCMParameterSpec constructor throws when in holds fewer bytes than an IV.
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(key), new GCMParameterSpec(
                TAG_BITS, in, 0, IV_LENGTH));
        // The tag is checked before any plain text is returned, so a changed byte or a different
        // key makes doFinal throw.
        byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        return new String(plain, "UTF-8");
    }

    private static SecretKeySpec deriveKey(String key) throws Exception {
        // SHA-256 gives 32 bytes, so the key is AES-256 whatever the key string's length.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                key.getBytes("UTF-8"));
        return new SecretKeySpec(hash, "AES");
    }
}
