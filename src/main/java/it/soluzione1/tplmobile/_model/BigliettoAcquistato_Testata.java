/*
 * Heading entry that inherits the base flag and holds only a public title string set by its
 * constructor.
 */
package it.soluzione1.tplmobile._model;

public class BigliettoAcquistato_Testata extends BigliettoAcquistato_Class {



    public String titolo;

    public BigliettoAcquistato_Testata(String titolo) {
        super();
        this.titolo = titolo;
    }

}
