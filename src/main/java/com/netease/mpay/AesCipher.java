/*
 * Encrypts and decrypts byte arrays with AES in ECB mode with PKCS7 padding, using the raw key
 * bytes as the AES key. Both methods report any cipher setup or processing failure by returning
 * null instead of throwing, so callers must check for null.
 */
package com.netease.mpay;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * An AES key must be 16, 24 or 32 bytes long; any other length raises InvalidKeyException, and
     * the method returns null.
     */
    public static byte[] encrypt(byte[] data, byte[] key) {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        byte[] return_value;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            return_value = cipher.doFinal(data);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            return_value = null;
        }
        return return_value;
    }

    /**
     * Wrong key bytes or corrupted data usually fail the padding check with BadPaddingException,
     * which also comes back as null.
     */
    public static byte[] decrypt(byte[] data, byte[] key) {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        byte[] return_value;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            return_value = cipher.doFinal(data);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            return_value = null;
        }
        return return_value;
    }
}
