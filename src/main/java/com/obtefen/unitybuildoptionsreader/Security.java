/*
 * Decrypts Base64 text with AES in CBC mode, using a key and IV held as string constants, then
 * shortens the result by its zero bytes. The key, IV and cipher are built once in the constructor
 * and reused by each decrypt call.
 */
package com.obtefen.unitybuildoptionsreader;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Security
{
    private final String KEY = "KEY_PLACEHOLDER!";
    private final String IV = "jfkgtnsjbhsxcptg";

    private IvParameterSpec ivParameterSpec;
    private SecretKeySpec secretKeySpec;
    private Cipher cipher;

    public Security() throws NoSuchPaddingException, NoSuchAlgorithmException
    {
        ivParameterSpec = new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8));
        secretKeySpec = new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8),"AES");
        // With NoPadding, the decoded input must be a whole number of 16-byte blocks; otherwise
        // doFinal throws IllegalBlockSizeException.
        cipher = Cipher.getInstance("AES/CBC/NoPadding");
    }

    public String decrypt(String encryptedValue) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException
    {
        // Re-initialising on every call restarts CBC from the IV, so each decrypt is independent
        // of earlier calls.
        cipher.init(Cipher.DECRYPT_MODE , secretKeySpec , ivParameterSpec);
        byte[] decodedValue = Base64.decode(encryptedValue.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        byte[] decryptedVal = cipher.doFinal(decodedValue);
        // Counts every zero byte and drops that many bytes from the end. For example, 16 bytes
        // ending in 3 zeros leave the first 13.
        int i = decryptedVal.length;
        for(int j = decryptedVal.length - 1; j >= 0; --j)
        {
            if(decryptedVal[j] == 0)
            { --i; }
        }
        byte[] decryptedVal2 = new byte[i];
        System.arraycopy(decryptedVal, 0, decryptedVal2, 0, decryptedVal2.length);

        return new String(decryptedVal2);
    }
}
