/*
 * Holds string key constants, and the private constructor keeps the class from being instantiated.
 */
package it.soluzione1.tplmobile._model;

public final class ConstBike {

	private ConstBike() {}

	// general
	public static final String KEY_ID = "id";
	public static final String KEY_NOME = "nome";

	// bike stazioni
	public static final String KEY_CAP = "cap";
	/**
	 * Same values as the matching keys in ConstComune and ConstZtl.
	 */
	public static final String KEY_CODICE_ISTAT = "codiceIstat";
	public static final String KEY_PROVINCIA = "provincia";
	public static final String KEY_SUPERFICIE = "superficie";

}
