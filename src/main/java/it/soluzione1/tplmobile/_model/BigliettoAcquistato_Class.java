/*
 * Common base for purchased tickets and heading entries, carrying one public flag that starts
 * false.
 */
package it.soluzione1.tplmobile._model;

public class BigliettoAcquistato_Class {

    public boolean primoElementoDellaCategoria = false;

    public BigliettoAcquistato_Class()
    {
    }

}
