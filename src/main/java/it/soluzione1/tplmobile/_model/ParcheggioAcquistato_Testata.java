/*
 * Title row placed among purchased parking sessions; it only carries its text.
 */
package it.soluzione1.tplmobile._model;

@SuppressWarnings("unused")
public class ParcheggioAcquistato_Testata extends ParcheggioAcquistato_Class {
    public String titolo;

    public ParcheggioAcquistato_Testata(String titolo) {
        this.titolo = titolo;
    }
}
