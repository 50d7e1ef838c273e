/*
 * Encrypts and decrypts strings with DES. Both paths build a fresh cipher from the key through
 * cipher, so decrypt must get the same key string that encrypt used.
 */
package com.quavimex.android.utils;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) over UTF-8 text; the cipher text travels as Base64.
 * DES uses the first 8 bytes of the key.
 */
public class DesUtil {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encrypt(String data, String key) throws Exception {
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(UTF8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String decrypt(String data, String key) throws Exception {
        // doFinal throws when the Base64 text decodes to a length that is not a multiple of 8
        // bytes.
        byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(data, Base64.NO_WRAP));
        return new String(decrypted, UTF8);
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        // DESKeySpec throws InvalidKeyException when the key's UTF-8 bytes number fewer than 8;
        // bytes past the eighth are ignored.
        DESKeySpec spec = new DESKeySpec(key.getBytes(UTF8));
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(spec));
        return cipher;
    }
}
