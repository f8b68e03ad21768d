/*
 * Posts a JSON body through Volley and returns the response body bytes unchanged. There is no
 * charset decoding and no caching, and the bytes go to the caller's listener.
 */
package it.soluzione1.tplmobile._utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Sends a JSON body and hands the listener the raw bytes of the answer (a file, such as an
 * invoice PDF).
 */
public class InputStreamVolleyRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> mListener;
    private final JSONObject mBody;

    public InputStreamVolleyRequest(int method, String url, Response.Listener<byte[]> listener,
                                    Response.ErrorListener errorListener, JSONObject body) {
        super(method, url, errorListener);
        // Turned off so that every download goes to the network.
        setShouldCache(false);
        mListener = listener;
        mBody = body;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // A null body sends the request without content.
        return mBody != null ? mBody.toString().getBytes(StandardCharsets.UTF_8) : null;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The raw body is passed on as is, so binary files survive intact.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        // Volley calls this on its delivery thread, after parseNetworkResponse has succeeded.
        mListener.onResponse(response);
    }
}
