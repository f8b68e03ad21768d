/*
 * Holds the string keys for car park data: identity, status, capacity, tariffs, free places,
 * location and contacts. The private constructor blocks instantiation.
 */
package it.soluzione1.tplmobile._model;

public final class ConstParcheggio {

	private ConstParcheggio() {}

	// general
	public static final String KEY_ID = "id";
	public static final String KEY_CODICE = "codice";
	public static final String KEY_STATO = "stato";
	public static final String KEY_DENOMINAZIONE = "denominazione";
	public static final String KEY_NOTE = "note";
	public static final String KEY_GESTORE = "gestore";
	public static final String KEY_TIPOLOGIA = "tipologia";
	/**
	 * KEY_CAPIENZA holds "capienzaMax" and KEY_CAPIENZA_MAX holds "capienzaInvalidiMax", so choose
	 * by value, not by constant name.
	 */
	public static final String KEY_CAPIENZA = "capienzaMax";
	public static final String KEY_CAPIENZA_MAX = "capienzaInvalidiMax";
	public static final String KEY_SOSTA_MAX = "sostaMax";
	public static final String KEY_TARIFFA_ORARIA = "tariffaOraria";
	public static final String KEY_TARIFFA_ABBONAMENTI = "tariffaAbbonamenti";
	public static final String KEY_POSTI_LIBERI = "postiLiberi";
	public static final String KEY_ULTIMO_AGGIORNAMENTO = "ultimoAggiornamento";
	public static final String KEY_DISTANZA_METRI = "distanzaMetri";
	public static final String KEY_ORARIO = "orario";
	
	/**
	 * Two separate keys: "comune" and "nomeComune".
	 */
	public static final String KEY_COMUNE = "comune";
	public static final String KEY_COMUNE_NOME = "nomeComune";

	// dettaglio parking
	public static final String KEY_GPS_LAT = "latitudine";
	public static final String KEY_GPS_LON = "longitudine";
	public static final String KEY_INDIRIZZO = "indirizzo";

	public static final String KEY_FAX = "fax";
	public static final String KEY_TELEFONO = "telefono";
}
