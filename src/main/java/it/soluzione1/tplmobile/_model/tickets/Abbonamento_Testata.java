/*
 * Entry on the Abbonamento_Class base holding only a titolo string.
 */
package it.soluzione1.tplmobile._model.tickets;

public class Abbonamento_Testata extends Abbonamento_Class {
	public String titolo;
	
	public Abbonamento_Testata(String titolo) {
		this.titolo = titolo;
	}
}
