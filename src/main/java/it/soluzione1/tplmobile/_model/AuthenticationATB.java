/*
 * Lazily creates one shared instance that reads and writes the user's name, surname and token in
 * the default SharedPreferences. Getters read stored values; setters write them with commit.
 */
package it.soluzione1.tplmobile._model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.soluzione1.tplmobile._utils.Globals;

/**
 * Classe per l'authenticazione dell'utente attualmente loggato se esiste
 */
public class AuthenticationATB {

    private static AuthenticationATB instance = null;

    private SharedPreferences prefs;

    private AuthenticationATB() {
        // Needs the Globals application context to be non-null on the first getInstance call.
        prefs = PreferenceManager.getDefaultSharedPreferences(Globals.getInstance().appContext);
    }

    public static AuthenticationATB getInstance() {
        if (instance == null) {
            instance = new AuthenticationATB();
        }
        return instance;
    }

    public String getCognome() {
        return prefs.getString("cognome", null);
    }

    public String getNome() {
        return prefs.getString("nome", null);
    }

    /**
     * Returns the token held in memory by Globals, not the stored preference. Because setToken
     * only writes the preference, hasToken and getToken can disagree until Globals.token is
     * assigned.
     */
    public String getToken() {
        return Globals.getInstance().token;
    }

    public boolean hasToken() {
        return prefs.getString("token", null) != null;
    }

    public void setCognome(String cognome) {
        // commit writes synchronously on the calling thread; its success result is ignored.
        prefs.edit().putString("cognome", cognome).commit();
    }

    public void setNome(String nome) {
        prefs.edit().putString("nome", nome).commit();
    }

    public void setToken(String token) {
        prefs.edit().putString("token", token).commit();
    }
}
