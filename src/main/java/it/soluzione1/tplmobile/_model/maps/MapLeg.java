/*
 * Builds one leg of a route from a JSON object: start and end addresses and coordinates, distance,
 * duration, departure and arrival times, and an ordered list of MapStep parsed from the steps
 * array. Keys for duration, arrival time and departure time come from string resources through
 * Globals, so the app context must be available. After parsing, the constructor may append a
 * synthetic step whose transit detail names the leg's end address as its departure stop, so the
 * step list ends with the destination.
 */
package it.soluzione1.tplmobile._model.maps;

import com.google.android.gms.maps.model.LatLng;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rappresenta uno dei segmenti del percorso
 */
public class MapLeg
{
   private String addressEnd;
   private String addressStart;
   private int distance;
   private int duration;
   private LatLng locationEnd;
   private LatLng locationStart;
   /**
    * Starts empty, so a leg built with the no-arg constructor, or from JSON with no steps, still
    * has a usable list.
    */
   private List<MapStep> steps = new LinkedList<>();
   private String textTimeArrival;
   private String textTimeDeparture;
   private Calendar timeArrival;
   private Calendar timeDeparture;

   public MapLeg()
   {
   }

   public MapLeg(JSONObject jo)
   {
      this();

      addressEnd = Utils.getField(jo, "endAddress", "");
      addressStart = Utils.getField(jo, "startAddress", "");

      // Distance and duration come from the "value" member of nested objects, with 0 as the
      // default passed to Utils.getField.
      distance = Utils.getField(Utils.getField(jo, "distance", Utils.JSON_OBJECT_NULL), "value", 0);
      duration = Utils.getField(Utils.getField(jo, Globals.getInstance().appContext.getString(R.string.field_duration), Utils.JSON_OBJECT_NULL), "value", 0);
      // Time values are treated as epoch milliseconds; with the 0 default the calendar is set to
      // the epoch.
      timeArrival = Calendar.getInstance();
      timeArrival.setTimeInMillis(Utils.getField(Utils.getField(jo, Globals.getInstance().appContext.getString(R.string.field_arrivalTime), Utils.JSON_OBJECT_NULL), "value", 0L));
      timeDeparture = Calendar.getInstance();
      timeDeparture.setTimeInMillis(Utils.getField(Utils.getField(jo, Globals.getInstance().appContext.getString(R.string.field_departureTime), Utils.JSON_OBJECT_NULL), "value", 0L));

      // The display texts come from the same time objects, taking their "text" member instead of
      // "value".
      textTimeArrival = Utils.getField(Utils.getField(jo, Globals.getInstance().appContext.getString(R.string.field_arrivalTime), Utils.JSON_OBJECT_NULL), "text", "");
      textTimeDeparture = Utils.getField(Utils.getField(jo, Globals.getInstance().appContext.getString(R.string.field_departureTime), Utils.JSON_OBJECT_NULL), "text", "");

      JSONObject locationStart = Utils.getField(jo, "startLocation", Utils.JSON_OBJECT_NULL);
      this.locationStart = new LatLng(Utils.getField(locationStart, "lat", 0d), Utils.getField(locationStart, "lng", 0d));

      JSONObject locationEnd = Utils.getField(jo, "endLocation", Utils.JSON_OBJECT_NULL);
      this.locationEnd = new LatLng(Utils.getField(locationEnd, "lat", 0d), Utils.getField(locationEnd, "lng", 0d));

      // Tracks the last step that parsed without a JSONException; it decides whether the synthetic
      // final step is added below.
      MapStep last = null;

      JSONArray steps = Utils.getField(jo, "steps", new JSONArray());

      for (int i = 0; i < steps.length(); i++)
      {
         // A step whose parsing throws JSONException is logged and skipped. An unknown travelMode
         // instead makes valueOf throw IllegalArgumentException, which is not caught here and
         // leaves the constructor.
         try
         {
            last = new MapStep(steps.getJSONObject(i));
            this.steps.add(last);
         }
         catch (JSONException e)
         {
            e.printStackTrace();
         }
      }

      // Aggiunge un passo finale con l'indirizzo di arrivo se l'ultimo passo non termina già lì
      if (last != null && (last.getTransitStepDetail() == null || !last.getTransitStepDetail().getStopDeparture().equalsIgnoreCase(addressEnd)))
      {
         TransitStepDetail tsd = new TransitStepDetail();
         tsd.setStopDeparture(addressEnd);

         // The synthetic step departs at the previous step's arrival text; if the last step had no
         // transit detail, its departure time stays unset.
         if (last.getTransitStepDetail() != null)
         {
            tsd.setTimeDeparture(last.getTransitStepDetail().getTimeArrival());
         }

         // Because it uses the no-arg constructor, the synthetic step has null travel mode,
         // polyline and coordinates and zero distance and duration, so code reading steps must
         // allow for these.
         MapStep ms = new MapStep();
         ms.setTransitStepDetail(tsd);

         this.steps.add(ms);
      }
   }


   public String getAddressEnd()
   {
      return addressEnd;
   }

   public void setAddressEnd(String addressEnd)
   {
      this.addressEnd = addressEnd;
   }

   public String getAddressStart()
   {
      return addressStart;
   }

   public void setAddressStart(String addressStart)
   {
      this.addressStart = addressStart;
   }

   /**
    * Boxes the int field, so the result is never null.
    */
   public Integer getDistance()
   {
      return distance;
   }

   public void setDistance(int distance)
   {
      this.distance = distance;
   }

   public Integer getDuration()
   {
      return duration;
   }

   public void setDuration(int duration)
   {
      this.duration = duration;
   }

   public LatLng getLocationEnd()
   {
      return locationEnd;
   }

   public void setLocationEnd(LatLng locationEnd)
   {
      this.locationEnd = locationEnd;
   }

   public LatLng getLocationStart()
   {
      return locationStart;
   }

   public void setLocationStart(LatLng locationStart)
   {
      this.locationStart = locationStart;
   }

   public List<MapStep> getSteps()
   {
      return steps;
   }

   public void setSteps(List<MapStep> steps)
   {
      this.steps = steps;
   }

   public String getTextTimeArrival()
   {
      return textTimeArrival;
   }

   public void setTextTimeArrival(String textTimeArrival)
   {
      this.textTimeArrival = textTimeArrival;
   }

   public String getTextTimeDeparture()
   {
      return textTimeDeparture;
   }

   public void setTextTimeDeparture(String textTimeDeparture)
   {
      this.textTimeDeparture = textTimeDeparture;
   }

   public Calendar getTimeArrival()
   {
      return timeArrival;
   }

   public void setTimeArrival(Calendar timeArrival)
   {
      this.timeArrival = timeArrival;
   }

   public Calendar getTimeDeparture()
   {
      return timeDeparture;
   }

   public void setTimeDeparture(Calendar timeDeparture)
   {
      this.timeDeparture = timeDeparture;
   }
}
