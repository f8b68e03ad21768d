/*
 * Parses one step of a route leg from JSON: distance, duration, polyline points, start and end
 * coordinates, HTML instruction text, travel mode and, when present, a TransitStepDetail. The
 * no-arg constructor leaves every field at its default and is used by MapLeg for its appended
 * destination step.
 */
package it.soluzione1.tplmobile._model.maps;

import com.google.android.gms.maps.model.LatLng;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.enums.TravelModeEnum;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONObject;

/**
 * Rappresenta uno dei passi del segmento
 */
public class MapStep
{
   private int distance;
   private int duration;
   private LatLng locationEnd;
   private LatLng locationStart;
   private String polyline;
   private String instruction;
   private TravelModeEnum travelMode;
   private TransitStepDetail transitStepDetail;
   /**
    * The JSON constructor does not fill this field; only setTransitDetail assigns it.
    */
   private String transitDetail;

   public MapStep()
   {
   }

   public MapStep(JSONObject jo)
   {
      // Reads the nested "value" member, but the default for the outer object is a plain null
      // rather than Utils.JSON_OBJECT_NULL, unlike the location reads below.
      distance = Utils.getField(Utils.getField(jo, "distance", (JSONObject) null), "value", 0);
      duration = Utils.getField(Utils.getField(jo, Globals.getInstance().appContext.getString(R.string.field_duration), (JSONObject) null), "value", 0);

      // The encoded points string is read with a null default, so getPolyline can return null.
      polyline = Utils.getField(Utils.getField(jo, "polyline", (JSONObject) null), "points", (String) null);

      JSONObject locationStart = Utils.getField(jo, "startLocation", Utils.JSON_OBJECT_NULL);
      this.locationStart = new LatLng(Utils.getField(locationStart, "lat", 0d), Utils.getField(locationStart, "lng", 0d));

      JSONObject locationEnd = Utils.getField(jo, "endLocation", Utils.JSON_OBJECT_NULL);
      this.locationEnd = new LatLng(Utils.getField(locationEnd, "lat", 0d), Utils.getField(locationEnd, "lng", 0d));

      instruction = Utils.getField(jo, "htmlInstructions", "");
      // valueOf needs an exact constant name. A missing field gives the empty default, which, like
      // any unknown mode, throws IllegalArgumentException.
      travelMode = TravelModeEnum.valueOf(Utils.getField(jo, "travelMode", ""));

      // org.json isNull is true both for an absent key and for an explicit JSON null, so steps
      // without transit details keep transitStepDetail null.
      if (!jo.isNull("transitDetails"))
      {
         transitStepDetail = new TransitStepDetail(Utils.getField(jo, "transitDetails", Utils.JSON_OBJECT_NULL));
      }

   }

   public int getDistance()
   {
      return distance;
   }

   public void setDistance(int distance)
   {
      this.distance = distance;
   }

   public int getDuration()
   {
      return duration;
   }

   public void setDuration(int duration)
   {
      this.duration = duration;
   }

   public String getInstruction()
   {
      return instruction;
   }

   public void setInstruction(String instruction)
   {
      this.instruction = instruction;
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

   public String getPolyline()
   {
      return polyline;
   }

   public void setPolyline(String polyline)
   {
      this.polyline = polyline;
   }

   public String getTransitDetail()
   {
      return transitDetail;
   }

   public void setTransitDetail(String transitDetail)
   {
      this.transitDetail = transitDetail;
   }

   public TransitStepDetail getTransitStepDetail()
   {
      return transitStepDetail;
   }

   public void setTransitStepDetail(TransitStepDetail transitStepDetail)
   {
      this.transitStepDetail = transitStepDetail;
   }

   public TravelModeEnum getTravelMode()
   {
      return travelMode;
   }

   public void setTravelMode(TravelModeEnum travelMode)
   {
      this.travelMode = travelMode;
   }
}
