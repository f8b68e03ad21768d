/*
 * Parking categories, each bundling a header text plus color, marker, label, chevron and
 * check-state drawable resource ids for map and list display. The header text of three constants
 * is read through Globals.getInstance().appContext while the enum class initializes, so that
 * context must be set before any constant is first used. The resource ids are fixed values that
 * the getters return unchanged.
 */
package it.soluzione1.tplmobile._model.enums;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._utils.Globals;

public enum ParkTypeEnum
{
   COPERTO
      (
         Globals.getInstance().appContext.getString(R.string.lbl_park_type_coperto_header),
         R.color.parking_pay,
         R.drawable.icon_marker_coperto,
         R.string.lbl_park_type_coperto,
         R.drawable.icon_chevron_orange,
         R.drawable.icon_parking_coperto,
         R.drawable.icon_parking_coperto_gray
      ),
   STRADA
      (
         Globals.getInstance().appContext.getString(R.string.lbl_park_type_parcometro_header),
         R.color.parking_road,
         R.drawable.icon_marker_parcometro,
         R.string.lbl_park_type_parcometro,
         R.drawable.icon_chevron_blue,
         R.drawable.icon_parking_parcometro,
         R.drawable.icon_parking_parcometro_gray
      ),
   GRATUITO
      (
         Globals.getInstance().appContext.getString(R.string.lbl_park_type_gratuito_header),
         R.color.parking_free,
         R.drawable.icon_marker_gratuito,
         R.string.lbl_park_type_gratuito,
         R.drawable.icon_chevron_green,
         R.drawable.icon_parking_gratuito,
         R.drawable.icon_parking_gratuito_gray
      ),
   /**
    * Fallback category: getKey returns an empty string, the generic icon serves as both marker and
    * detail icon, and the check drawables are the same as COPERTO's.
    */
   ALTRO
      (
         "",
         R.color.parking_other,
         R.drawable.icon_parcheggio_generico,
         R.string.lbl_park_type_altro,
         R.drawable.icon_parcheggio_generico,
         R.drawable.icon_parking_coperto,
         R.drawable.icon_parking_coperto_gray
      )
   ;

   /**
    * Localized header text resolved once at class initialization and stored as final, so a later
    * locale change does not update it.
    */
   private final String key;
   private final int typeColor;
   private final int typeIcon;
   private final int typeString;
   private final int detailIcon;
   private final int checkDrawableOn;
   private final int checkDrawableOff;

   ParkTypeEnum(String key, int typeColor, int typeIcon, int typeString, int detailIcon, int checkDrawableOn, int checkDrawableOff)
   {
      this.key = key;
      this.typeColor = typeColor;
      this.typeIcon = typeIcon;
      this.typeString = typeString;
      this.detailIcon = detailIcon;
      this.checkDrawableOn = checkDrawableOn;
      this.checkDrawableOff = checkDrawableOff;
   }

   public int getDetailIcon()
   {
      return detailIcon;
   }

   public String getKey()
   {
      return key;
   }

   public int getCheckDrawableOff()
   {
      return checkDrawableOff;
   }

   public int getCheckDrawableOn()
   {
      return checkDrawableOn;
   }

   /**
    * Returns the same string resource id as getTypeString.
    */
   public int getLabel()
   {
      return this.typeString;
   }

   public int getTypeColor()
   {
      return typeColor;
   }

   public int getTypeIcon()
   {
      return typeIcon;
   }

   public int getTypeString()
   {
      return typeString;
   }
}
