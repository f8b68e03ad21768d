/*
 * Holds the transit details of one step: line name, short name and color, departure and arrival
 * stops and times as text, number of stops, and optional real-time data. Real-time fields are
 * filled only when the JSON has a departureData object; otherwise they get sentinel values (-1,
 * null, false). getDepartureTimeRealTimeState compares the real-time and scheduled departure
 * milliseconds to classify the departure.
 */
package it.soluzione1.tplmobile._model.maps;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Rappresenta il dettaglio del segmento di trasporto (cioè i dettagli del singolo passo)
 */
public class TransitStepDetail
{
   private String color;
   private String lineName;
   private String lineShortName;
   private int stopNumber;
   private String stopArrival;
   private String stopDeparture;
   private String timeArrival;
   private String timeDeparture;

   //Real time data
   public Boolean realTime;
   public int availableSeats;
   public long departureTimeMillisRealTime;
   public long departureTimeMillis;
   /**
    * Starts at the current time. The JSON constructor either overwrites it through Utils.parseTime
    * or replaces it with null, while the no-arg constructor keeps the current time.
    */
   public Calendar departureTimeRealTime = Calendar.getInstance();


   public TransitStepDetail()
   {
   }

   public TransitStepDetail(JSONObject jo)
   {
      JSONObject lineObject = Utils.getField(jo, "line", Utils.JSON_OBJECT_NULL);
      if (lineObject != null) {
         lineName = Utils.getField(lineObject, "name", "");
         lineShortName = Utils.getField(lineObject, "shortName", "");
         color = Utils.getField(lineObject, "color", "");
      }
      else
      {
         // Without a line object the color falls back to white, and the line name and short name
         // stay null.
         color = "#FFFFFF";
      }

      stopArrival = Utils.getField(Utils.getField(jo, "arrivalStop", Utils.JSON_OBJECT_NULL), "name", "");
      stopDeparture = Utils.getField(Utils.getField(jo, "departureStop", Utils.JSON_OBJECT_NULL), "name", "");

      timeArrival = Utils.getField(Utils.getField(jo, Globals.getInstance().appContext.getString(R.string.field_arrivalTime), Utils.JSON_OBJECT_NULL), "text", "");
      timeDeparture = Utils.getField(Utils.getField(jo, Globals.getInstance().appContext.getString(R.string.field_departureTime), Utils.JSON_OBJECT_NULL), "text", "");

      stopNumber = Utils.getField(jo, "numStops", 0);

      JSONObject departureData = Utils.getField(jo, "departureData", Utils.JSON_OBJECT_NULL);

      // Only the presence of departureData is checked; the real-time values themselves are read
      // from the top-level object.
      if(departureData != null)
      {
         realTime = Utils.getField(jo, "realTime", false);

         // The presence check uses the literal key, while the read uses the
         // R.string.departureTimeRealTime resource as its key, with 0 as the default.
         if(jo.has("departureTimeRealTime") && !jo.isNull("departureTimeRealTime"))
         {
            Utils.parseTime(departureTimeRealTime, Utils.getField(jo, Globals.getInstance().appContext.getString(R.string.departureTimeRealTime), 0));
         }
         else
         {
            departureTimeRealTime = null;
         }
         // The seat count defaults to -1 when the field is absent.
         availableSeats = Utils.getField(jo, "availableSeats", -1);
         // When departureData exists but these fields do not, both default to 0, so the state
         // below is 0 rather than -1.
         departureTimeMillisRealTime = Utils.getField(jo, "departureTimeMillisRealTime", 0);
         departureTimeMillis = Utils.getField(jo, "departureTimeMillis", 0);
      }
      else
      {
         // These are the values used when there is no real-time data; setting
         // departureTimeMillisRealTime to -1 makes getDepartureTimeRealTimeState return -1.
         realTime = false;
         departureTimeRealTime = null;
         availableSeats = -1;
         departureTimeMillisRealTime = -1;
         departureTimeMillis = -1;
      }
   }

   public String getColor()
   {
      return color;
   }

   public String getLineName()
   {
      return lineName;
   }

   public void setLineName(String lineName)
   {
      this.lineName = lineName;
   }

   public String getLineShortName()
   {
      return lineShortName;
   }

   public void setLineShortName(String lineShortName)
   {
      this.lineShortName = lineShortName;
   }

   public String getStopArrival()
   {
      return stopArrival;
   }

   public void setStopArrival(String stopArrival)
   {
      this.stopArrival = stopArrival;
   }

   public String getStopDeparture()
   {
      return stopDeparture;
   }

   public void setStopDeparture(String stopDeparture)
   {
      this.stopDeparture = stopDeparture;
   }

   public String getTimeArrival()
   {
      return timeArrival;
   }

   public void setTimeArrival(String timeArrival)
   {
      this.timeArrival = timeArrival;
   }

   public String getTimeDeparture()
   {
      return timeDeparture;
   }

   public void setTimeDeparture(String timeDeparture)
   {
      this.timeDeparture = timeDeparture;
   }

   public int getStopNumber()
   {
      return stopNumber;
   }

   public void setStopNumber(int stopNumber)
   {
      this.stopNumber = stopNumber;
   }

   public int getAvailableSeats()
   {
      return availableSeats;
   }

   public boolean getRealTime()
   {
      return realTime != null && realTime;
   }

   /**
    * -1 senza dati in tempo reale, 2 in ritardo, 1 in anticipo, 0 in orario
    */
   public int getDepartureTimeRealTimeState()
   {
      // Example: a real-time value of 1000 with a scheduled 900 gives 2 (late), 800 gives 1
      // (early), and 900 gives 0. A no-arg instance has both fields at 0 and returns 0.
      return (departureTimeMillisRealTime != -1) ? (departureTimeMillisRealTime > departureTimeMillis) ? 2 : (departureTimeMillisRealTime < departureTimeMillis) ? 1 : 0 : -1;
   }

   public Calendar getDepartureTimeRealTime()
   {
      return departureTimeRealTime;
   }
}
