/*
 * Builds Volley JSON requests from a parameter map and checks for an active network connection
 * through the context stored in Globals.
 */
package it.soluzione1.tplmobile._utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.Response;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtils {


    private NetworkUtils() {

    }

    /**
     * Copies each map entry into a JSON body and wraps it in a JsonObjectUTF8Request. The request
     * is returned unsent, so the caller must add it to a queue. A null map throws
     * NullPointerException.
     */
    public static JsonObjectUTF8Request createNetworkRequest(int type,
                                                             String url,
                                                             Map<String, Object> parameters,
                                                             Response.Listener<JSONObject> listener,
                                                             Response.ErrorListener errorListener) throws JSONException{
        Set<Map.Entry<String, Object>> set;
        JSONObject jsonRequest = new JSONObject();

        set = parameters.entrySet();
        Iterator<Map.Entry<String, Object>> it = set.iterator();
        while(it.hasNext()){
            Map.Entry me = (Map.Entry)it.next();
            // JSONObject.put rejects NaN or infinite doubles with a JSONException, which reaches
            // the caller. A null value leaves the key out of the body.
            jsonRequest.put((String)me.getKey(), me.getValue());
        }

        JsonObjectUTF8Request request = new JsonObjectUTF8Request(type,
                url,
                jsonRequest,
                listener,
                errorListener);
        return request;
    }

    public static boolean checkInternetConnection(){
        boolean result = false;
        // Globals appContext must already be set, or this dereference throws.
        ConnectivityManager connectivityManager = (ConnectivityManager) Globals.getInstance().appContext.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null){
            NetworkInfo inf = connectivityManager.getActiveNetworkInfo();
            // Only the CONNECTED state counts, so a network that is still CONNECTING gives false.
            if(inf != null && inf.getState() == NetworkInfo.State.CONNECTED){
                result = true;
            }
        }
        return result;

    }
}
