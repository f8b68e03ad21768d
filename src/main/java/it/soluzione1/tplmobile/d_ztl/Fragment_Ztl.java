/*
 * Shows the active restricted-traffic zones as a list plus a resizable map, and loads their data
 * either from a cached JSON file or from a POST request. onCreateView wires the views and the list
 * selection, then chooses a source: cached content from "ztl.xml" if it is recent enough,
 * otherwise a Volley request. Both paths end in decodifica, which keeps only ATTIVO entries, sorts
 * them by distance, rebuilds the adapter and schedules aggiornaMappa. aggiornaMappa redraws the
 * markers from the shared fields array, ztlSelezionato and googleMap. googleMap is assigned only
 * inside the map-ready callback when a location permission is granted; until then every map
 * refresh does nothing.
 */
package it.soluzione1.tplmobile.d_ztl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._adapters.Adapter_Ztl;
import it.soluzione1.tplmobile._model.Servizio;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._model.Ztl;
import it.soluzione1.tplmobile._model.ZtlStatusEnum;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Ztl extends Fragment{

    private OnFragmentInteractionListener mListener;

    /**
     * onCreate reads both strings back from the arguments Bundle, so they survive the fragment
     * being recreated by the framework.
     */
    private static final String ARG_PARAM1 = "param1";private static final String ARG_PARAM2 = "param2";private String mParam1;private String mParam2;

    /**
     * r0 is the root layout; its measured height replaces the screen-height estimate in
     * altezzaMappa once the first layout pass finishes.
     */
    RelativeLayout r0;Button btnMappa,btnCloseMap;
    MapView mapView;    GoogleMap googleMap;

    /**
     * Holds only entries whose state is ATTIVO, sorted by distance. decodifica replaces the
     * reference, and the click listener and aggiornaMappa read the field each time, so they always
     * see the current list.
     */
    ArrayList<Ztl> array;
    ListView listView;
    Adapter_Ztl adapter;
    /**
     * null means nothing is selected and the map shows every zone; otherwise the map shows only
     * this zone's marker.
     */
    Ztl ztlSelezionato;
    /**
     * Full map height in pixels: first the display height, later r0's measured height.
     */
    int altezzaMappa;

    ProgressDialog updateProgressDialog;
    public Fragment_Ztl() {
        // Required empty public constructor
    }

    /**
     * Puts both strings in the arguments Bundle under ARG_PARAM1 and ARG_PARAM2 before returning
     * the new fragment.
     */
    public static Fragment_Ztl newInstance(String param1, String param2){
        Fragment_Ztl fragment = new Fragment_Ztl();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        View root=inflater.inflate(R.layout.fragment_ztl, container, false);

        // List.get throws IndexOutOfBoundsException if selectedVoceMenuIndex is outside the menu
        // list.
        VoceMenu voceMenu= Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

        r0=root.findViewById(R.id.r0);
        // bgColor must be a string that Color.parseColor accepts, otherwise it throws
        // IllegalArgumentException.
        if(r0!=null)
            r0.setBackgroundColor(Color.parseColor(voceMenu.bgColor));

        btnMappa =root.findViewById(R.id.btnMappa);
        mapView =root.findViewById(R.id.mapView);
        btnCloseMap=root.findViewById(R.id.btnCloseMap);

        array=new ArrayList<>();
        listView=root.findViewById(R.id.listView);

        btnCloseMap.setTypeface(Globals.getInstance().AtbMobile);
        // Stays hidden until the map is expanded to full height.
        btnCloseMap.setVisibility(View.INVISIBLE);
        btnCloseMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to btnMappa's listener, so both buttons drive the same toggle state.
                if(btnMappa !=null) btnMappa.callOnClick();
            }
        });

        WindowManager wm = (WindowManager) Globals.getInstance().appContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        altezzaMappa=size.y;

        // One-element array so the anonymous listener can change it. true means the next click
        // shrinks the map, and the single click from onActivityCreated does exactly that on first
        // layout.
        final boolean mappaON[]={true};

        if(btnMappa !=null)
            btnMappa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mappaON[0]){
                        ViewGroup.LayoutParams lp =mapView.getLayoutParams();
                        // A fifth of the full height with a 150 px floor. For example, 1500 gives
                        // 300, while 600 gives 120, which is raised to 150.
                        lp.height= (int) (altezzaMappa*0.2);
                        if(lp.height<150) lp.height=150;
                        mapView.setLayoutParams(lp);

                        mappaON[0]=false;
                        btnMappa.setVisibility(View.VISIBLE);
                        btnCloseMap.setVisibility(View.INVISIBLE);

                        Handler handler=new Handler();
                        Runnable r=new Runnable(){
                            @Override
                            public void run(){
                                aggiornaMappa();
                            }
                        };
                        // The refresh is delayed by 150 ms so it runs after the new LayoutParams
                        // have been laid out. newLatLngBounds fits markers to the map's current
                        // size.
                        handler.postDelayed(r,150);
                    }else{
                        ViewGroup.LayoutParams lp =mapView.getLayoutParams();
                        // Expanded state: the map takes the whole r0 height and only the close
                        // button is visible.
                        lp.height= altezzaMappa;
                        if(lp.height<150) lp.height=150;
                        mapView.setLayoutParams(lp);

                        mappaON[0]=true;
                        btnMappa.setVisibility(View.INVISIBLE);
                        btnCloseMap.setVisibility(View.VISIBLE);

                        Handler handler=new Handler();
                        Runnable r=new Runnable(){
                            @Override
                            public void run(){
                                aggiornaMappa();
                            }
                        };
                        handler.postDelayed(r,150);
                    }
                }
            });

        if(mapView!=null){
            // The MapView gets onCreate here and onResume in onResume by hand, since it is
            // embedded in the fragment layout.
            mapView.onCreate(savedInstanceState);
            Handler handler=new Handler();
            // getMapAsync is posted to the main looper with a 1 ms delay instead of being called
            // directly during view creation.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap){
                            MapsInitializer.initialize(Globals.getInstance().appContext.getApplicationContext());
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                            // setMyLocationEnabled requires one of these permissions. If both are
                            // denied, the map is shown but the field googleMap stays null, so
                            // aggiornaMappa never draws markers.
                            if(ActivityCompat.checkSelfPermission(Globals.getInstance().appContext.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED ||
                                    ActivityCompat.checkSelfPermission(Globals.getInstance().appContext.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED){
                                googleMap.setMyLocationEnabled(true);

                                Fragment_Ztl.this.googleMap =googleMap;
                                // getString needs the fragment attached, so the initial camera
                                // position is skipped if it is already detached.
                                if(isAdded()){
                                    // The start coordinates come from string resources parsed as
                                    // doubles. A value that does not parse throws
                                    // NumberFormatException here.
                                    Fragment_Ztl.this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(getString(R.string.BergamoLat)),Double.parseDouble(getString(R.string.BergamoLon)))));
                                    Fragment_Ztl.this.googleMap.moveCamera(CameraUpdateFactory.zoomTo(15));
                                }
                                googleMap.getUiSettings().setMapToolbarEnabled(false);
                                googleMap.getUiSettings().setZoomControlsEnabled(false);
                                // getInfoWindow returns null, so the default window frame is kept
                                // and only its contents are replaced by a bold, centred title.
                                // That title carries the name and hours joined by a newline.
                                googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                                    @Override
                                    public View getInfoWindow(Marker marker){
                                        return null;
                                    }

                                    @Override
                                    public View getInfoContents(Marker marker){
                                        LinearLayout info = new LinearLayout(Globals.getInstance().appContext);
                                        info.setOrientation(LinearLayout.VERTICAL);

                                        TextView title = new TextView(Globals.getInstance().appContext);
                                        title.setTextColor(Color.BLACK);
                                        title.setGravity(Gravity.CENTER);
                                        title.setTypeface(null, Typeface.BOLD);
                                        title.setText(marker.getTitle());

                                        info.addView(title);
                                        return info;
                                    }
                                });
                            }
                        }
                    });
                }
            },1);

        }

        adapter=new Adapter_Ztl(Globals.getInstance().appContext,array);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // Selection is compared by getIndirizzo. Tapping the selected address again clears
                // it, and any other address replaces it; for example, tapping A, then B, then B
                // leaves nothing selected.
                Ztl ztl=array.get(position);
                if(ztlSelezionato ==null){
                    ztlSelezionato =ztl;
                    view.setSelected(true);
                }else if(!ztl.getIndirizzo().equals(ztlSelezionato.getIndirizzo())){
                    ztlSelezionato =ztl;
                    view.setSelected(true);
                }else{
                    ztlSelezionato =null;
                    view.setSelected(false);
                }
                aggiornaMappa();
            }
        });

        final long currentTimestamp=System.currentTimeMillis();
        final String uri=getString(R.string.network_uri_ztl);
        // Stays true unless a usable cache is found, in which case no request is sent.
        boolean scarica=true;
        JSONObject jo=new JSONObject();
        Servizio servizio=Globals.getInstance().servizioMap.get(uri);
        if(servizio!=null){
            if(servizio.cache){
                String content=Utils.loadDataFrom("ztl.xml");
                // An empty string from loadDataFrom means no cache. Content that does not parse is
                // only logged and jo stays empty, which forces a download.
                if (!content.equals("")){
                    try  {jo = new JSONObject(content);} catch(JSONException e) {e.printStackTrace();}

                    long timestamp = new Date().getTime();
                    // When the cached JSON has no "timestamp" field, the current time is used.
                    if(jo.has("timestamp")) timestamp = Utils.getField(jo, "timestamp", new Date().getTime());

                    // The cache is used when the last update time is at least two minutes before
                    // the timestamp. For example, with a timestamp of 1,000,000 ms, the cache is
                    // used only if dataAggiornamento is at most 880,000.
                    if(jo.length()>0 && servizio.dataAggiornamento<=timestamp-(2*60*1000)){
                        //Tempo da ultimo aggiornamento corretto. La lista dei trasporti ztl è ancora valido
                        //Carica e decodifica i dati della cache, senza aggiornare.
                        scarica=false;
                        decodifica(jo);
                    }
                }
            }
        }

        if(scarica){
            try {
                JSONObject jsonRequest = new JSONObject();

                // The request body carries the current time and a device object, plus the token
                // only when one exists.
                jsonRequest.put("timestamp",currentTimestamp);
                jsonRequest.put("device", Utils.getDeviceObject());
                // Logged before the token is added, so the token never ends up in the log
                Log.v(Globals.getInstance().appContext.getApplicationInfo().processName,jsonRequest+"");
                if(Globals.getInstance().token!=null)
                    jsonRequest.put("token",Globals.getInstance().token);

                // A modal, indeterminate dialog that both the success and error listeners dismiss.
                updateProgressDialog= ProgressDialog.show(getContext(),getString(R.string.lbl_please_wait),"",true);
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Utils.composeRestUri(getString(R.string.network_protocol),getString(R.string.network_host_atb),getString(R.string.network_port),uri), jsonRequest, new Response.Listener<JSONObject>(){
                    @Override
                    public void onResponse(JSONObject result){
                        Log.v(Globals.getInstance().appContext.getApplicationInfo().processName,result.toString());
                        // Volley delivers on the main thread even after the fragment is detached;
                        // getContext and getString need it attached.
                        if(!isAdded()) return;
                        if (result.length() > 0) {
                            // A missing "data" field becomes an empty array. Only a non-empty
                            // array is written to ztl.xml and decoded, so an empty reply leaves
                            // the previous cache untouched.
                            JSONArray jsArr = Utils.getField(result,"data",Utils.JSON_ARRAY_EMPTY);
                            if (jsArr.length() > 0) {
                                Utils.writeFile(result.toString(),"ztl.xml");
                                decodifica(result);
                            } else {Toast.makeText(getContext(), getString(R.string.TPL_NODATA), Toast.LENGTH_LONG).show();}
                        } else {Toast.makeText(getContext(), getString(R.string.TPL_NODATA), Toast.LENGTH_LONG).show();}

                        if(updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(updateProgressDialog.isShowing()) updateProgressDialog.dismiss();

                        // Matching uses exact class equality, not instanceof, so an error whose
                        // class is not listed leaves msg empty in the log line.
                        String msg = "";
                        if (error.getClass().equals(AuthFailureError.class)) msg = "AuthFailureError";
                        else if (error.getClass().equals(NetworkError.class))
                            msg = "NetworkError";
                        else if (error.getClass().equals(NoConnectionError.class))
                            msg = "NoConnectionError";
                        else if (error.getClass().equals(ParseError.class)) msg = "ParseError";
                        else if (error.getClass().equals(ServerError.class)) msg = "ServerError";
                        else if (error.getClass().equals(TimeoutError.class)) msg = "TimeoutError";
                        else if (error.getClass().equals(VolleyError.class)) msg = "VolleyError";
                        Log.v(Globals.getInstance().appContext.getApplicationInfo().processName, "ERRORE " + msg + ": " + error.toString());

                        // The progress dialog is dismissed before this check; only the alert needs
                        // an attached activity.
                        if(!isAdded()) return;
                        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.TESTO_ERRORE));
                        builder.setMessage(getString(R.string.DOWNLOAD_ERROR));
                        builder.setCancelable(false);
                        builder.setPositiveButton("Ok",null);
                        builder.show();
                    }
                });

                int socketTimeout = Globals.K_TIMEOUT;
                // Each attempt times out after Globals.K_TIMEOUT ms, with Volley's default retry
                // count and backoff multiplier.
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                jsonObjectRequest.setRetryPolicy(policy);
                // Sent asynchronously through the shared queue; onCreateView returns before any
                // response arrives.
                Globals.getInstance().connectionQueue.add(jsonObjectRequest);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return root;
    }

    public void onButtonPressed(Uri uri){
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
            // Runs once after the first layout, when r0 has a real height. It stores that height
            // and triggers the toggle, which shrinks the map to a fifth of it. The listener then
            // removes itself so later layouts do not toggle again.
            r0.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    altezzaMappa=r0.getHeight();
                    btnMappa.callOnClick();
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1)
                        r0.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // MapView needs its host's lifecycle callbacks forwarded, or the map does not render or
        // release resources.
        if(mapView!=null) mapView.onResume();
    }

    @Override
    public void onPause(){
        if(mapView!=null) mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView(){
        // Destroyed with the view, matching the onCreate call made in onCreateView.
        if(mapView!=null) mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onDetach(){
        super.onDetach();
        mListener = null;
    }

    /**
     * Replaces array only when "data" is present. Each element is parsed in its own try, so one
     * malformed entry is skipped and the rest are kept. Any other exception is logged and the old
     * list is sorted and shown again.
     */
    void decodifica(JSONObject jo){
        try {
            if(Utils.existFieldInJson(jo,"data")){
                array=new ArrayList<>();
                JSONArray jsArr=jo.getJSONArray("data");
                if(jsArr.length()>0)
                    for(int i=0;i<jsArr.length(); i++){
                        try {
                            Ztl ztl=new Ztl(jsArr.getJSONObject(i));
                            if(ztl.getStato()== ZtlStatusEnum.ATTIVO) array.add(ztl);
                        } catch (JSONException e) {e.printStackTrace();}
                    }
            }
        } catch (Exception e) {e.printStackTrace();}
        // Ascending by getDistanzaMetri, so the nearest zone is listed first.
        Collections.sort(array,new DistanceComparator());

        Handler handler=new Handler();
        Runnable r=new Runnable(){
            @Override
            public void run(){
                aggiornaMappa();
            }
        };
        // Deferred by 150 ms for the same reason as the toggle: the map must have its final size
        // before its camera is fitted.
        handler.postDelayed(r,150);

        // A new adapter is needed because the one created in onCreateView still references the
        // previous list object.
        adapter=new Adapter_Ztl(getContext(),array);
        listView.setAdapter(adapter);
    }

    /**
     * Clears every marker and redraws from scratch, so it can be called repeatedly without leaving
     * duplicates.
     */
    private void aggiornaMappa(){
        if(googleMap!=null){
            googleMap.clear();

            BitmapDescriptor markerIcon= BitmapDescriptorFactory.fromResource(R.drawable.pin_ztl);

            if(ztlSelezionato !=null){
                LatLng latLng=new LatLng(ztlSelezionato.getLat(),ztlSelezionato.getLon());

                // The title joins name and hours with a newline, which the custom info contents
                // display as one text.
                Marker marker=googleMap.addMarker(new MarkerOptions().icon(markerIcon).position(latLng).title(ztlSelezionato.getDenominazione()+"\n"+ ztlSelezionato.getOrario()));
                marker.showInfoWindow();

                // Adding 0.0015 degrees of latitude centres the camera north of the pin. The pin
                // therefore sits below the centre of the view, leaving room for its open info
                // window.
                LatLng latLng_=new LatLng(ztlSelezionato.getLat()+(0.0015),ztlSelezionato.getLon());
                CameraUpdate center=CameraUpdateFactory.newLatLng(latLng_);
                CameraUpdate zoom=CameraUpdateFactory.zoomTo(15);

                if(isAdded()){
                    googleMap.moveCamera(center);
                    googleMap.moveCamera(zoom);
                }
            }else{
                // No selection: every zone gets a marker and the bounds builder collects them all
                // for a fallback camera fit.
                LatLngBounds.Builder builder=LatLngBounds.builder();
                for (int i=0;i<array.size();i++){
                    Ztl ztl=array.get(i);
                    LatLng latLng=new LatLng(ztl.getLat(),ztl.getLon());
                    builder.include(latLng);
                    googleMap.addMarker(new MarkerOptions().icon(markerIcon).position(latLng).title(ztl.getDenominazione()+"\n"+ ztl.getOrario()));
                }
                // LatLngBounds.Builder.build throws IllegalStateException with no points, so the
                // camera is moved only when the list is non-empty.
                if(array.size()>0 && isAdded()){
                    Location location=getMyLocation();
                    if(location!=null){
                        LatLng latLng=new LatLng(location.getLatitude(),location.getLongitude());
                        CameraUpdate center=CameraUpdateFactory.newLatLng(latLng);
                        CameraUpdate zoom=CameraUpdateFactory.zoomTo(17);

                        googleMap.moveCamera(center);
                        googleMap.moveCamera(zoom);
                    }else googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),50));
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    public Location getMyLocation(){
        LocationManager lm=(LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        return lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public interface OnFragmentInteractionListener{
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Subtracting the two distances gives a negative, zero or positive result for ascending order;
     * for example, 120 and 450 give -330.
     */
    public class DistanceComparator implements Comparator<Ztl>{
        @Override
        public int compare(Ztl o1, Ztl o2){return o1.getDistanzaMetri()-o2.getDistanzaMetri();}
    }
}
