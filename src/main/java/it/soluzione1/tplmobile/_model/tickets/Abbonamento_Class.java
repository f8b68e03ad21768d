/*
 * Common base for Abbonamento and Abbonamento_Testata, holding one shared flag.
 */
package it.soluzione1.tplmobile._model.tickets;

public class Abbonamento_Class {
	/**
	 * False by default; nothing in these classes sets or reads it.
	 */
	public boolean primoElementoDellaCategoria=false;
}
