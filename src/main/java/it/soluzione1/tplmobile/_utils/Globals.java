/*
 * Holds app-wide mutable state in one eagerly created instance returned by getInstance: the
 * application context, fonts, network queue, map, menu selection, user session data and cached
 * lookup maps. Other code reads and writes the public fields directly. Fields that only callers
 * set, such as appContext, must therefore be assigned before any code that reads them runs.
 */
package it.soluzione1.tplmobile._utils;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.widget.ExpandableListView;

import com.android.volley.RequestQueue;
import com.google.android.gms.maps.GoogleMap;

import it.soluzione1.tplmobile._model.AtbRouteStop;
import it.soluzione1.tplmobile._model.CategoriaPoi;
import it.soluzione1.tplmobile._model.Comuni;
import it.soluzione1.tplmobile._model.Parcheggio;
import it.soluzione1.tplmobile._model.Parcometro;
import it.soluzione1.tplmobile._model.Servizio;
import it.soluzione1.tplmobile._model.VoceMenu;

import java.util.ArrayList;
import java.util.HashMap;

public class Globals {

    /**
     * Created when the class loads, so getInstance never returns null and every caller shares the
     * same fields.
     */
    private static final Globals globals = new Globals();

    public Context appContext;
    public Typeface RobotoMedium, RobotoLight, AtbMobile;
    public RequestQueue connectionQueue;
    public GoogleMap googleMap;

    public int selectedVoceMenuIndex = 0;
    public int selectedVoceSottoMenuIndex = 0;
    /**
     * Starts at ExpandableListView's invalid position, which means no group is selected until one
     * is chosen.
     */
    public int selectedGroupPosition = ExpandableListView.INVALID_POSITION;
    public int listViewHeight;
    public ArrayList<VoceMenu> voceMenuArrayList;
    public Location userLocation;
    public boolean splashVisualizzata;

    /**
     * The token starts as null, while idUser, nome and cognome start as empty strings, so readers
     * need a null check only for the token.
     */
    public String token;
    public String idUser;
    public String nome, cognome;

    /**
     * These are key names for stored preference values. They are static but not final.
     */
    public static String PREFERENCES_LOGIN = "PREFERENCES_LOGIN";
    public static String PREFERENCES_PASSWORD = "PREFERENCES_PASSWORD";
    public static String PREFERENCES_TARGA = "PREFERENCES_TARGA";
    public static String PREFERENCES_PRIMA_VOLTA = "PREFERENCES_PRIMA_VOLTA";
    public static String PREFERENCES_MIO_NUMERO = "PREFERENCES_MIO_NUMERO";
    public static String PREFERENCES_ACCETTA_TERMS = "PREFERENCES_ACCETTA_TERMS_AND_COND";
    public static String PREFERENCES_REQ_AUTH = "PREFERENCES_REQ_AUTH";
    public SecurePreferences preferences;

    public boolean loggedIn;
    public static int K_TIMEOUT = 15000;

    /**
     * Direction indices: K_ANDATA is 0 and K_RITORNO is 1.
     */
    public static final int K_ANDATA = 0;
    public static final int K_RITORNO = 1;

    public HashMap<String, Servizio> servizioMap;
    public HashMap<String, Parcheggio> parcheggioHashMap;
    public HashMap<String, Parcometro> parcometroHashMap;
    public ArrayList<CategoriaPoi> categoriaPoiArrayList;
    public HashMap<String, AtbRouteStop> fermateHashMap;
    public HashMap<String, Comuni> provinciaHashMap;
    public boolean primoAggiornamentoServizi;

    public String qrCodeTicket;  // dato contenuto nel qrcode del ticket

    public int DeltaScadenzaSosta;

    /**
     * servizioMap, connectionQueue and preferences are not set here and stay null until assigned
     * elsewhere.
     */
    public Globals() {
        voceMenuArrayList = new ArrayList<VoceMenu>();
        userLocation = null;

        token = null;
        idUser = "";
        loggedIn = false;
        nome = "";
        cognome = "";
        // These caches start empty rather than null, so lookups and puts work before the first
        // data load.
        parcheggioHashMap = new HashMap<String, Parcheggio>();
        parcometroHashMap = new HashMap<String, Parcometro>();
        provinciaHashMap = new HashMap<String, Comuni>();
        categoriaPoiArrayList = new ArrayList<CategoriaPoi>();
        fermateHashMap = new HashMap<String, AtbRouteStop>();
        primoAggiornamentoServizi = false;

        DeltaScadenzaSosta = 4;
    }

    /**
     * A Globals built with the public constructor is a separate object, and getInstance never
     * returns it.
     */
    public static Globals getInstance() {
        return globals;
    }

}
