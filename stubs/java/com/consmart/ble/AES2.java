/*
 * Stand-in for the AES helper of the lock's Bluetooth library (not served anywhere): AES-128 in
 * ECB mode without padding, with javax.crypto. The app's frames are one 16-byte block each.
 */
package com.consmart.ble;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES2 {
    private static SecretKeySpec key;

    public static void setKey(byte[] k) {
        key = new SecretKeySpec(k, "AES");
    }

    public static byte[] encrypt(byte[] data) {
        return run(Cipher.ENCRYPT_MODE, data);
    }

    public static byte[] decrypt(byte[] data) {
        return run(Cipher.DECRYPT_MODE, data);
    }

    private static byte[] run(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
