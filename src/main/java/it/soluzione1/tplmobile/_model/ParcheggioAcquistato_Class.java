/*
 * Empty base type shared by purchased-parking rows and their title rows.
 */
package it.soluzione1.tplmobile._model;

public class ParcheggioAcquistato_Class {
}
