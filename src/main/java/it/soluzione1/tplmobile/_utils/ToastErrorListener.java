/*
 * Handles a failed Volley request by closing the progress dialog when one was given. Without a
 * dialog, it broadcasts an intent whose action is the receiver name.
 */
package it.soluzione1.tplmobile._utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ToastErrorListener implements Response.ErrorListener {

    private String errorMessage;
    private Context ctx;
    private ProgressDialog progressDialog;
    private String actionBroadcast;
    private String receiverName;

    public ToastErrorListener(Context ctx, int errorMessageRes, ProgressDialog progressDialog, String receiverName) {
        // Resolves the string resource through ctx, so ctx must be non-null here.
        this(ctx, ctx.getString(errorMessageRes), progressDialog, receiverName);
    }

    public ToastErrorListener(Context ctx, String errorMessage, ProgressDialog progressDialog, String receiverName) {
        this.ctx = ctx;
        this.errorMessage = errorMessage;
        this.progressDialog = progressDialog;
        this.receiverName = receiverName;
        // The receiver name doubles as the broadcast action, so a receiver must be registered for
        // that exact string.
        this.actionBroadcast = receiverName;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if(progressDialog == null){
            // The intent carries no extras, so a DataNetworkBroadcast that receives it reads both
            // flags as false and calls the closing callback with a failed result.
            Intent intent = new Intent(actionBroadcast);
            ctx.sendBroadcast(intent);
        }else {
            progressDialog.dismiss();
        }
    }

}
