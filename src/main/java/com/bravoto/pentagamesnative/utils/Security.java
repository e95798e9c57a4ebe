/*
 * Decrypts Base64 text that was encrypted with AES in CBC mode without padding, using a fixed key
 * and IV built in the constructor. The one Cipher instance is re-initialised on every decrypt
 * call, so each message starts from the same IV. The last 8 plaintext bytes are then cut off
 * before the rest is turned into a String.
 */
package com.bravoto.pentagamesnative.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class Security {

    private final String KEY = "AES_KEY_16_BYTES";
    private final String IV = "AES_IV_16_BYTES_";

    private IvParameterSpec ivParameterSpec;
    private SecretKeySpec secretKeySpec;
    private Cipher cipher;

    public Security() throws UnsupportedEncodingException, NoSuchPaddingException, NoSuchAlgorithmException {
        // CBC needs a 16-byte IV, and AES needs a 16-, 24- or 32-byte key; otherwise decrypt's
        // init throws.
        ivParameterSpec = new IvParameterSpec(IV.getBytes("UTF-8"));
        secretKeySpec = new SecretKeySpec(KEY.getBytes("UTF-8"), "AES");
        // With NoPadding, the decoded ciphertext length must be a multiple of 16, or doFinal
        // throws IllegalBlockSizeException.
        cipher = Cipher.getInstance("AES/CBC/NoPadding");
    }

    public String decrypt(String cypherTextB64) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {

        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        byte[] encryptedData = Base64.decodeBase64(cypherTextB64.getBytes());
        byte[] decryptedData = cipher.doFinal(encryptedData);

        // Drop the trailing 8 bytes of the decrypted data
        byte[] trimmedDecryptedData = new byte[decryptedData.length - 8];
        // For example, 32 decoded bytes give 32 plaintext bytes, of which the first 24 are kept.
        for (int i = 0; i < trimmedDecryptedData.length; i++) {
            trimmedDecryptedData[i] = decryptedData[i];
        }

        // Uses the platform default charset.
        return new String(trimmedDecryptedData);
    }
}
