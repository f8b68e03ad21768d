package it.soluzione1.tplmobile._utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding with the key's UTF-8 bytes as the AES key (16 characters give AES-128),
 * ciphertext as Base64 text. The server must use the same scheme.
 */
public class EncryptionHelper {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private EncryptionHelper() {

    }

    /**
     * Base64 (NO_WRAP, so no line breaks) of the encrypted UTF-8 bytes of plain. Returns "" rather
     * than null on failure (null input or a key that is not 16, 24 or 32 bytes), because callers
     * call replace on the result.
     */
    public static String aes64BaseStringEncrypt(String plain, String key) {
        if (plain == null || key == null) return "";
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
            byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Decrypts Base64 text (line breaks and spaces are ignored) back to the UTF-8 string. Returns
     * null for null or empty input, bad Base64, a wrong key or bad padding.
     */
    public static String aes64BaseStringDecrypt(String base64, String key) {
        if (base64 == null || base64.length() == 0 || key == null) return null;
        try {
            byte[] encrypted = Base64.decode(base64, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
            return new String(cipher.doFinal(encrypted), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
