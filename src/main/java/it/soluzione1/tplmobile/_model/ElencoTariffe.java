/*
 * Keeps one process-wide list of fares plus a static conversion threshold. TariffeListener
 * receives a Volley JSON response, rebuilds dataList and updates sogliaConversione when present.
 * It then broadcasts an Intent whose action comes from R.string.data_network_action_filter, with
 * "is_ok_request" set to show whether an error field came back. setCtx must be called before any
 * response is handled, because the listener reads strings and sends the broadcast through ctx.
 */
package it.soluzione1.tplmobile._model;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.tickets.Tariffa;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElencoTariffe {

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static ElencoTariffe instance;

    private Context ctx;
    private ProgressDialog updateProgressDialog;
    /**
     * Replaced only when a response brings a non-empty "data" array; otherwise the previous fares
     * stay.
     */
    private List<Tariffa> dataList = new LinkedList<>();
    private long updateTimestamp = 0;
    /**
     * Static and public, so every reader sees the last value a response carried; it stays 99999
     * until a response includes "sogliaConversione".
     */
    public static Integer sogliaConversione = 99999;


    /**
     * Synchronized so that two threads calling it for the first time still get a single instance.
     */
    public static synchronized ElencoTariffe getInstance() {
        if (instance == null) {
            instance = new ElencoTariffe();
        }
        return instance;
    }

    private ElencoTariffe() {
    }

    /**
     * Inner class, so it reads and writes the enclosing singleton's dataList, ctx and
     * updateProgressDialog.
     */
    private class TariffeListener implements Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject response) {

            try {
                if (Utils.existFieldInJson(response, "data")) {
                    JSONArray jsArr = response.getJSONArray("data");
                    // An empty array skips the clear, so an empty reply never wipes the cached
                    // fares.
                    if (jsArr.length() > 0) {

                        //clean data list
                        dataList.clear();

                        // Entries that fail to parse are skipped one by one; the rest are still
                        // added.
                        for (int i = 0; i < jsArr.length(); i++) {
                            try {
                                Tariffa t = new Tariffa(jsArr.getJSONObject(i));
                                dataList.add(t);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }


                if (Utils.existFieldInJson(response, "sogliaConversione")) {
                    sogliaConversione= response.getInt("sogliaConversione");
                }

                // check for errors
                if (Utils.existFieldInJson(response, ctx.getString(R.string.field_error))) {
                }


                // Only reached when no JSONException came from "data" or "sogliaConversione",
                // since those throws jump straight to the catch.
                Intent i = new Intent(ctx.getString(R.string.data_network_action_filter));
                i.putExtra("started_request", false);
                // True when the response has no field named by R.string.field_error, false when it
                // does.
                i.putExtra("is_ok_request", (Utils.existFieldInJson(response, ctx.getString(R.string.field_error))) ? false : true);
                i.putExtra("fragment_receiver_name", "ElencoTariffe");
                ctx.sendBroadcast(i);

            } catch (JSONException e) { /* ignore */ }

            // Sits outside the try, so it is reached even when a JSONException skips the
            // broadcast.
            updateProgressDialog.dismiss();
        }


    }

    /**
     * Returns the internal list itself, not a copy, so callers see later refreshes and any change
     * they make alters the cache.
     */
    public List<Tariffa> getDataList() {
        return dataList;
    }

    /**
     * Scans the list and returns the first fare whose id matches, or null when none does or the
     * list is empty.
     */
    public Tariffa getElementWithId(int idElemento){
        Tariffa result = null;
        for(Tariffa t: dataList){
            if(t.getId() == idElemento){
                result = t;
                break;
            }
        }
        return result;
    }


    /**
     * Must be set before a response arrives, because the listener uses this context for strings
     * and the broadcast.
     */
    public void setCtx(Context ctx) {
        this.ctx = ctx;
    }
}
