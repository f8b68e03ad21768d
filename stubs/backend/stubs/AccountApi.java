package stubs;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sign-in stand-in: the accounts of the seed (stubs/seed/account.json) and those registered
 * through the app; login decrypts the credentials with the key the app derives from the
 * request's timestamp and checks them; a token names the signed-in user on later requests.
 */
public class AccountApi {

    /** The key the app decrypts idUtente with. */
    public static final String ID_KEY = "YOUR_AES_KEY_16B";

    public static final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    static final Map<String, String> tokens = new LinkedHashMap<>();

    static void register() {
        JSONObject seed = Backend.seed("account");
        for (int i = 0; i < Backend.array(seed, "accounts").length(); i++) {
            JSONObject account = Backend.array(seed, "accounts").optJSONObject(i);
            accounts.put(account.optString("email"), account);
        }

        Backend.route("/login", request -> {
            String key = sha1("" + request.body.getLong("timestamp")).substring(0, 16);
            String email = aes(Cipher.DECRYPT_MODE, request.body.optString("username"), key);
            String password = aes(Cipher.DECRYPT_MODE, request.body.optString("password"), key);
            JSONObject account = accounts.get(email);
            if (account == null || !account.optString("password").equals(password))
                return Backend.json("status", false, "error", Backend.json("message", "Utente o password errati"));
            String token = "T" + Long.toHexString(Double.doubleToLongBits(Math.random()));
            tokens.put(token, email);
            return Backend.json("status", true, "token", token, "nome", account.optString("nome"),
                    "cognome", account.optString("cognome"), "idUtente", aes(Cipher.ENCRYPT_MODE, account.optString("id"), ID_KEY));
        });
    }

    /** The e-mail of the user the request's token names, or null. */
    public static String user(Backend.Request request) {
        return tokens.get(request.body.optString("token", ""));
    }

    static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    static String aes(int mode, String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            if (mode == Cipher.ENCRYPT_MODE)
                return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
