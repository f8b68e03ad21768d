package it.soluzione1.tplmobile._utils;

import android.content.Intent;

/**
 * Callbacks dispatched by DataNetworkBroadcast: opening when the started extra is true, closing
 * otherwise, with the ok extra passed as isOkRequest.
 */
public interface DataNetworkView {

    /**
     * Permette di avviare le operazioni di rete per accedere ai dati.
     * Di solito e' qui che devono essere creato object json e avviate le richieste di rete
     * @param intent è l'oggetto di tipo intent dove sono inseriti i dati da richiedere per la rete
     */
    public void updateForOpeningDataRequest(Intent intent);

    /**
     * Permette di modificare l'interfaccia utente in modo da visualizzare il dato preso dalla rete
     * @param intent  è l'oggetto intent che racchiudere all'interno i dati richiesti dalla rete
     * @param isOkRequest  è un booleano che ti dice se la richiesta è andata a buon fine o no
     */
    public void updateForClosingDataRequest(Intent intent, boolean isOkRequest);
}
