/*
 * Relays network-request progress broadcasts to a DataNetworkView. An intent flagged as started
 * goes to the opening callback, and any other intent goes to the closing callback with its success
 * flag.
 */
package it.soluzione1.tplmobile._utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DataNetworkBroadcast extends BroadcastReceiver {

    public static final String _STARTED_REQUEST = "started_request";
    public static final String _IS_OK_REQUEST = "is_ok_request";
    public static final String _FRAGMENT_RECEIVER_NAME = "fragment_receiver_name";

    private DataNetworkView view;

    public DataNetworkBroadcast() {
    }

    public DataNetworkBroadcast(DataNetworkView view) {
        this.view = view;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An instance built with the no-argument constructor has no view, so it ignores every
        // broadcast.
        if(view == null)
            return;

        boolean started = intent.getBooleanExtra(_STARTED_REQUEST, false);
        if(started) {
            view.updateForOpeningDataRequest(intent);
        }else {
            // A missing extra reads as false, so an intent with no extras is reported as a failed
            // request.
            boolean isOkRequest = intent.getBooleanExtra(_IS_OK_REQUEST, false);
            view.updateForClosingDataRequest(intent, isOkRequest);
        }
    }


}
