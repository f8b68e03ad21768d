/*
 * Declares a class with no fields or methods.
 */
package it.soluzione1.tplmobile._model;

public class Wallet {
}
