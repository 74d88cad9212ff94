/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, carrying the ciphertext
 * as Base64 without line breaks. Both methods use the same static key. On any failure they print
 * the stack trace and return null.
 */
package com.mitenix.asking.network;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * The key is 16 bytes, which makes this AES-128; encrypt and decrypt must share these exact
     * bytes for a round trip to work.
     */
    private static byte[] key = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    public static String encrypt(String strToEncrypt) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            final SecretKeySpec secretKey = new SecretKeySpec(key, "AES");

            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // The string is encoded as UTF-8 before encryption, which matches the UTF-8 decoding
            // in decrypt.
            return Base64.encodeToString(cipher.doFinal(strToEncrypt.getBytes("UTF8")),
                    Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String decrypt(String strToDecrypt) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            final SecretKeySpec key_ = new SecretKeySpec(key, "AES");
            cipher.init(Cipher.DECRYPT_MODE, key_);
            // Input must be NO_WRAP Base64 as produced by encrypt; bad Base64 or bad padding lands
            // in the catch and yields null.
            byte[] bytes = Base64.decode(strToDecrypt, Base64.NO_WRAP);
            return new String(cipher.doFinal(bytes), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
