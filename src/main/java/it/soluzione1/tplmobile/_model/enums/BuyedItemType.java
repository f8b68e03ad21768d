package it.soluzione1.tplmobile._model.enums;

/**
 * Tipo di biglietto acquistato
 */
public enum BuyedItemType {
   /**
    * Constants carry no data; append new ones at the end to keep existing ordinals.
    */
   PARKING,
   TICKET,
   ABBONAMENTO,
   SMSSOSTA_RICARICA,
   UNKNOWN
}
