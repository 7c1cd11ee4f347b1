/*
 * Two string helpers: an MD5 hex checksum, and an AES-CBC decryption of Base64 text. Both use
 * UTF-8 bytes for the text, the key and the IV.
 */
package com.brivotra.shadowsocks.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The checksum and the encryption of the server list file.
 */
public class StringDigest {

    /**
     * The MD5 of the text's UTF-8 bytes, in lower-case hex.
     */
    public static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // Formats each byte as two hex digits, and a negative byte takes its unsigned
                // value (-1 gives ff), so the 16-byte hash always yields 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * AES/CBC with PKCS5 padding over Base64 text; null when the text can't be decrypted.
     */
    public static String decrypt(String base64, String key, String iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key's UTF-8 bytes must number 16, 24 or 32 and the IV's 16. Other lengths throw
            // a GeneralSecurityException, and the method returns null.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            return new String(cipher.doFinal(Base64.decode(base64, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Bad Base64 (IllegalArgumentException), a wrong key and bad padding all end here.
            return null;
        }
    }
}
