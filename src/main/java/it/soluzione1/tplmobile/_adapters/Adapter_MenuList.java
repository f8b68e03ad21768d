/*
 * Binds a RecyclerView of menu entries in which each entry whose destinazione is "MAPPA" becomes a
 * map row and every other entry becomes a tappable icon-and-title row. Row heights are worked out
 * at bind time from the list height kept in Globals and from how many map and plain entries the
 * selected menu holds. A map row also posts a news request through the shared Volley queue and, on
 * a non-empty answer, swaps the map panel for the first news item, whose image is fetched by
 * DownLoadImageTask. Tapping a plain row reports its item to the fragment listener, and tapping
 * the news panel opens the detail activity.
 */
package it.soluzione1.tplmobile._adapters;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import it.soluzione1.tplmobile.Fragment_MenuList;
import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;
import it.soluzione1.tplmobile.g_news.Activity_DettaglioNews;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row types are 0 for plain entries and 1 for map entries, and onCreateViewHolder and the
 * ViewHolder constructor both branch on that same number.
 */
public class Adapter_MenuList extends RecyclerView.Adapter<Adapter_MenuList.ViewHolder> {

    Context context;

    /**
     * The list is held by reference, so its size and contents are read each time a row is bound or
     * counted.
     */
    private final ArrayList<VoceMenu> mValues;
    private final Fragment_MenuList.OnListFragmentInteractionListener mListener;

    public Adapter_MenuList(ArrayList<VoceMenu> items, Fragment_MenuList.OnListFragmentInteractionListener listener, Context context) {
        mValues = items;
        mListener = listener;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position){
        // The comparison is exact and case-sensitive, so only the literal "MAPPA" selects the map
        // layout.
        VoceMenu voceMenu = mValues.get(position);
        if (voceMenu.destinazione.equals("MAPPA"))
            return 1;
        else
            return 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;
        ViewHolder vh;

        // Any view type other than 0 inflates the map layout, which is the only other value
        // getItemViewType returns.
        if (viewType == 0) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_menulist, parent, false);
            vh = new ViewHolder(v, viewType);

        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_mappa, parent, false);
            vh = new ViewHolder(v, viewType);
        }

        return vh;

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Kept on the holder so that the click listener reads the item bound most recently rather
        // than the position captured at bind time.
        holder.mItem = mValues.get(position);

        // gestisco l'altezza riga ListView
        int altezzaListView = Globals.getInstance().listViewHeight;
        double altezza;

        // The (int) casts below truncate the height before it is stored in the double.
        if(holder.mItem.destinazione.equals("MAPPA")){
            // è sempre il 50% del totale
            altezza = (int) (altezzaListView * 0.5);

        } else {
            // c counts plain entries and m counts map entries in the menu selected in Globals, not
            // in mValues. Example with a list height of 1200 px: one map and four plain entries
            // give m = 0.5 and c = 4, so 150 px. With no map, m = 1 and c is forced to 6, so 200
            // px. One map and one plain entry (size below 3) give c = 6, so 100 px.
            double c = 0;
            double m = 0;
            // se c'è una mappa allora altezzaRiga = 50%
            for (VoceMenu v: Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex).array) {
                if(!v.destinazione.equals("MAPPA")){
                    c++;
                } else {
                    m++;
                }
            }
            if (m != 0)
                m = 0.5;
            else
                m = 1;

            if(m == 1 || Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex).array.size() < 3)
                c = 6;

            altezza = (int) (altezzaListView * m / c);

        }

        // The map row takes half the list height. For a list of 1200 px that is 600 px.
        if(holder.mItem.destinazione.equals("MAPPA")) {

            holder.r0.setMinimumHeight((int) altezza);

            /** start: news **/
            try {

                long currentTimestamp = System.currentTimeMillis();
                JSONObject jRequest = new JSONObject();
                // The request body is timestamp, device description, optional token and last = 1.
                jRequest.put("timestamp", currentTimestamp);

                jRequest.put("device", Utils.getDeviceObject());
                if(Globals.getInstance().token != null){
                    jRequest.put("token", Globals.getInstance().token);
                }

                jRequest.put("last", 1);

                // the token is kept out of the log
                JSONObject jLog = new JSONObject(jRequest.toString());
                jLog.remove("token");
                Log.v(context.getApplicationInfo().processName, "" + jLog);

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                        Request.Method.POST,
                        Utils.composeRestUri(
                                context.getString(R.string.network_protocol),
                                context.getString(R.string.network_host_atb),
                                context.getString(R.string.network_port),
                                context.getString(R.string.network_uri_news)),
                        jRequest,
                        new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject result) {

                            // Volley calls this listener on the main thread, so the holder views
                            // can be changed directly.
                            Log.v(context.getApplicationInfo().processName, result.toString());

                            try {
                                if (result.length() > 0) {

                                    // A missing "atbMobileNews" field yields an empty array, which
                                    // leads to the map branch below.
                                    JSONArray jsArr = Utils.getField(result, "atbMobileNews", Utils.JSON_ARRAY_EMPTY);

                                    if (jsArr.length() > 0) {

                                        // Only the first news item is shown. Each of its fields
                                        // falls back to "" when missing.
                                        JSONObject jsObj = jsArr.getJSONObject(0);

                                        holder.txtTitolo.setText(Utils.getField(jsObj, "titolo", ""));
                                        holder.txtSottotitolo.setText(Utils.getField(jsObj, "descrizione", ""));
                                        holder.urlAllegato = Utils.getField(jsObj, "urlAllegato", "");

                                        String imgUrl = Utils.getField(jsObj, "url", "");

                                        // The image is downloaded off the main thread and set on
                                        // imgNews when the download finishes.
                                        new DownLoadImageTask(holder.imgNews).execute(imgUrl);

                                        // The news panel replaces the map. Every other outcome,
                                        // including empty JSON, no items, a parse exception or a
                                        // network error, shows the map and hides the news.
                                        holder.rMappa.setVisibility(View.GONE);
                                        holder.rNews.setVisibility(View.VISIBLE);

                                    } else {
                                        holder.rMappa.setVisibility(View.VISIBLE);
                                        holder.rNews.setVisibility(View.GONE);
                                    }

                                } else {
                                    // empty json
                                    holder.rMappa.setVisibility(View.VISIBLE);
                                    holder.rNews.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                holder.rMappa.setVisibility(View.VISIBLE);
                                holder.rNews.setVisibility(View.GONE);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            String msg = "";
                            // getClass().equals matches the exact class only. A subclass such as
                            // NoConnectionError is not caught by the NetworkError branch and falls
                            // to its own test, and any class not listed leaves msg empty.
                            if (error.getClass().equals(AuthFailureError.class)) {
                                msg = "AuthFailureError";
                            } else if (error.getClass().equals(NetworkError.class)) {
                                msg = "NetworkError";
                            } else if (error.getClass().equals(NoConnectionError.class)) {
                                msg = "NoConnectionError";
                            } else if (error.getClass().equals(ParseError.class)) {
                                msg = "ParseError";
                            } else if (error.getClass().equals(ServerError.class)) {
                                msg = "ServerError";
                            } else if (error.getClass().equals(TimeoutError.class)) {
                                msg = "TimeoutError";
                            } else if (error.getClass().equals(VolleyError.class)) {
                                msg = "VolleyError";
                            }

                            Log.v(context.getApplicationInfo().processName, "ERRORE " + msg + ": " + error.toString());

                            holder.rMappa.setVisibility(View.VISIBLE);
                            holder.rNews.setVisibility(View.GONE);
                        }
                    });

                // Each attempt times out after Globals.K_TIMEOUT ms, with Volley's default retry
                // count and backoff multiplier.
                int socketTimeout = Globals.K_TIMEOUT;
                RetryPolicy retryPolicy = new DefaultRetryPolicy
                        (socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                jsonObjectRequest.setRetryPolicy(retryPolicy);
                // Nothing is sent until the request is added to the queue shared through Globals.
                Globals.getInstance().connectionQueue.add(jsonObjectRequest);

            } catch (JSONException e) {
                // Only a failure while building the JSON body lands here. The request is then
                // never queued and both panels keep their earlier visibility.
                e.printStackTrace();
            }
            /** end: news **/

            holder.mapView.onCreate(null);
            // The MapView is created and resumed here by hand, with no saved state, before its map
            // is requested.
            holder.mapView.onResume();
            Handler handlerTimer = new Handler();
            // The map setup is posted with a 1 ms delay, so it runs on the main thread after
            // onBindViewHolder has returned.
            handlerTimer.postDelayed(new Runnable() {
                @Override
                public void run() {

                    holder.mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            // The map is stored both on the holder and in Globals, so code outside
                            // the adapter reaches it through Globals.
                            holder.map = googleMap;

                            MapsInitializer.initialize(context);

                            int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

                            // My-location is turned on only when fine location permission is
                            // already granted. It is never requested here.
                            if(permissionCheck == PackageManager.PERMISSION_GRANTED){
                                holder.map.setMyLocationEnabled(true);
                            }
                            holder.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                            Globals.getInstance().googleMap = holder.map;

                            // The camera centre comes from latitude and longitude string resources
                            // parsed as doubles. A value that cannot be parsed throws
                            // NumberFormatException inside this callback.
                            googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(
                                    Double.parseDouble(Globals.getInstance().appContext.getString(R.string.BergamoLat)),
                                    Double.parseDouble(Globals.getInstance().appContext.getString(R.string.BergamoLon)))));
                            googleMap.moveCamera(CameraUpdateFactory.zoomTo(15));
                        }
                    });
                }

            }, 1);

        } else {

            holder.l0.setMinimumHeight((int) altezza);

            // Three icon keywords are shown as drawables with the text cleared. Any other value is
            // drawn as text in the custom icon font.
            if(mValues.get(position).icona.equals("inevidenza")) {
                holder.tvIcona.setText("");
                holder.tvIcona.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.inevidenza, 0);
            } else if(mValues.get(position).icona.equals("ultimominuto")) {
                holder.tvIcona.setText("");
                holder.tvIcona.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ultimominuto, 0);
            } else if(mValues.get(position).icona.equals("acquistabiglietto")) {
                holder.tvIcona.setText("");
                holder.tvIcona.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.acquistabiglietto, 0);
            } else {
                // Clearing the drawables here stops a recycled row from keeping a keyword drawable
                // from an earlier binding.
                holder.tvIcona.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.tvIcona.setText(mValues.get(position).icona + " ");
                holder.tvIcona.setTypeface(Globals.getInstance().AtbMobile);
                holder.tvIcona.setTextSize(23);
                holder.tvIcona.setTextColor(Color.WHITE);
                holder.tvIcona.setMinimumHeight((int) altezza);
            }

            // The logged-in title is used only when the user is logged in and titoloLoggedIn is
            // non-empty. Otherwise the plain title is shown.
            if(Globals.getInstance().loggedIn && mValues.get(position).titoloLoggedIn.length() > 0) {
                holder.tvTitolo.setText(mValues.get(position).titoloLoggedIn);
            } else {
                holder.tvTitolo.setText(mValues.get(position).titolo);
            }

            holder.tvTitolo.setTypeface(Globals.getInstance().RobotoLight);
            holder.tvTitolo.setTextSize(16);
            holder.tvTitolo.setTextColor(Color.WHITE);
            holder.tvTitolo.setMinimumHeight((int) altezza);

            // Only plain rows get a click listener. Map rows react through the news views wired in
            // the ViewHolder constructor.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        mListener.onListFragmentInteraction(holder.mItem);
                    }
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /*---------- start: ViewHolder ----------*/

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The view type chooses which fields are looked up. Plain rows fill tvIcona, tvTitolo and
         * l0, map rows fill the layout, map and news fields, and the rest stay null.
         */
        public View mView;
        public TextView tvIcona, tvTitolo;
        public LinearLayout l0;

        public RelativeLayout r0, rMappa, rNews;

        public com.google.android.gms.maps.MapView mapView;
        public GoogleMap map;

        public ImageView imgNews;
        public TextView txtTitolo;
        public TextView txtSottotitolo;
        /**
         * Set only by a successful news response. It is what callIntentWebView passes on.
         */
        public String urlAllegato;

        public VoceMenu mItem;

        public ViewHolder(View view, int viewType) {
            super(view);
            mView = view;

            if(viewType == 0){
                tvIcona = (TextView) view.findViewById(R.id.tvIcona);
                tvTitolo = (TextView) view.findViewById(R.id.tvTitolo);
                l0 = (LinearLayout) view.findViewById(R.id.l0);

            } else {

                r0 = (android.widget.RelativeLayout) view.findViewById(R.id.rDirezione);
                rMappa = (android.widget.RelativeLayout) view.findViewById(R.id.rMappa);
                mapView = (MapView) view.findViewById(R.id.mapView);
                rNews = (android.widget.RelativeLayout) view.findViewById(R.id.rNews);

                imgNews = (ImageView) view.findViewById(R.id.imgNews);
                txtTitolo = (TextView) view.findViewById(R.id.txtNewsTitolo);
                txtSottotitolo = (TextView) view.findViewById(R.id.txtNewsSottotitolo);

                // The image, title and subtitle of the news panel all lead to the same
                // callIntentWebView.
                imgNews.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callIntentWebView();
                    }
                });

                txtTitolo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callIntentWebView();
                    }
                });

                txtSottotitolo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callIntentWebView();
                    }
                });

                // default: hidden
                rMappa.setVisibility(View.GONE);
                // Both panels start hidden, and the news response or error decides which one
                // becomes visible.
                rNews.setVisibility(View.GONE);

            }

        }

        /**
         * Opens Activity_DettaglioNews with the attachment URL and the news title only when
         * urlAllegato is non-empty. Otherwise the tap does nothing.
         */
        public void callIntentWebView() {
            if(!urlAllegato.equals("")) {
                Intent intent = new Intent(context, Activity_DettaglioNews.class);
                intent.putExtra("urlAllegato", urlAllegato);
                intent.putExtra("titolo", txtTitolo.getText());
                context.startActivity(intent);
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + tvTitolo.getText() + "'";
        }
    }

    /*---------- end: ViewHolder ----------*/

    /*---------- start: DownLoadImageTask ----------*/

    private class DownLoadImageTask extends AsyncTask<String,Void,Bitmap> {

        /**
         * The target view is fixed when the task is built, so the bitmap goes to whichever
         * holder's imgNews was passed in.
         */
        ImageView imageView;

        public DownLoadImageTask(ImageView imageView){
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String...urls){
            // Only the first URL passed to execute is used.
            String urlOfImage = urls[0];
            Bitmap logo = null;
            InputStream is = null;
            try {
                is = new URL(urlOfImage).openStream();

                /*
                    decodeStream() returns the bitmap or null
                    that is used for displaying the image on imageview
                */

                logo = BitmapFactory.decodeStream(is);
            } catch(Exception e){
                // catching the exception
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return logo;
        }
        @Override
        protected void onPostExecute(Bitmap result){
            // Runs on the main thread. A null result clears the image.
            imageView.setImageBitmap(result);
        }

    }


    /*---------- end: DownLoadImageTask ----------*/

}
