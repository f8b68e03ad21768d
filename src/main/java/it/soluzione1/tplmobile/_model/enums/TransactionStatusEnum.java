/*
 * Outcome of a transaction: succeeded, still pending, or denied.
 */
package it.soluzione1.tplmobile._model.enums;

public enum TransactionStatusEnum
{
   SUCCESS,
   PENDING,
   DENIED
}
