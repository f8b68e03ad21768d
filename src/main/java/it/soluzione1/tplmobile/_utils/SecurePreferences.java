package it.soluzione1.tplmobile._utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Private SharedPreferences whose values are stored AES-encrypted with EncryptionHelper. Keys are
 * stored as they are.
 */
public class SecurePreferences {

    private final SharedPreferences preferences;
    private final String key;

    /**
     * The AES key is the first 16 hex characters of the SHA-1 of secureKey, so secureKey may have
     * any length. The same secureKey is needed to read values written earlier.
     */
    public SecurePreferences(Context context, String preferenceName, String secureKey) {
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        this.key = toAesKey(secureKey != null ? secureKey : "");
    }

    /**
     * Stores value encrypted; a null value removes the key.
     */
    public void put(String key, String value) {
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, EncryptionHelper.aes64BaseStringEncrypt(value, this.key)).apply();
        }
    }

    /**
     * The decrypted value, or null when the key is absent or the stored value cannot be
     * decrypted.
     */
    public String getString(String key) {
        String stored = preferences.getString(key, null);
        if (stored == null) return null;
        return EncryptionHelper.aes64BaseStringDecrypt(stored, this.key);
    }

    private static String toAesKey(String secureKey) {
        try {
            return Utils.SHA1(secureKey).substring(0, 16);
        } catch (Exception e) {
            // SHA-1 and UTF-8 are always available; this only keeps the key 16 characters long.
            return (secureKey + "0000000000000000").substring(0, 16);
        }
    }
}
