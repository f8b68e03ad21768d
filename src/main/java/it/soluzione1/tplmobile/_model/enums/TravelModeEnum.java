/*
 * Route travel modes, each carrying description string, icon drawable and map color resource ids.
 */
package it.soluzione1.tplmobile._model.enums;

import it.soluzione1.tplmobile.R;

public enum TravelModeEnum
{
   /**
    * MapStep resolves these with valueOf on the JSON travelMode text, so the names must match that
    * text exactly, case included.
    */
   TRANSIT(R.string.lbl_transit_transit_description, R.drawable.icon_transit_transit, R.color.atb_orange_dark),
   WALKING(R.string.lbl_transit_walking_description, R.drawable.icon_transit_walking, R.color.transportation_walking),
   DRIVING(R.string.lbl_transit_driving_description, R.drawable.icon_taxi, R.color.atb_orange_dark);

   public final int description;
   public final int icon;
   public final int mapColor;

   TravelModeEnum(int description, int icon, int mapColor)
   {
      this.description = description;
      this.icon = icon;
      this.mapColor = mapColor;
   }
}
