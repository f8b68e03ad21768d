/*
 * ZTL on/off states, each carrying a localized header text and display resource ids. detectStatus
 * maps a status string to a state by comparing it with the active header text. Both headers are
 * read from the app context while the enum class initializes, so Globals must already hold that
 * context.
 */
package it.soluzione1.tplmobile._model.enums;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._utils.Globals;

public enum ZtlStatusEnum
{
   /**
    * All three icon fields of both states use the same marker drawable; only color, header and
    * label differ between ATTIVO and DISATTIVO.
    */
   ATTIVO
      (
         Globals.getInstance().appContext.getString(R.string.lbl_ztl_active_header),
         R.color.ztl_active,
         R.drawable.icon_marker_ztl,
         R.string.lbl_ztl_active,
         R.drawable.icon_marker_ztl,
         R.drawable.icon_marker_ztl
      ),
   DISATTIVO
      (
         Globals.getInstance().appContext.getString(R.string.lbl_ztl_inactive_header),
         R.color.ztl_inactive,
         R.drawable.icon_marker_ztl,
         R.string.lbl_ztl_inactive,
         R.drawable.icon_marker_ztl,
         R.drawable.icon_marker_ztl
      )
   ;

   private final String key;
   private final int typeColor;
   private final int typeIcon;
   private final int typeString;
   private final int detailIcon;
   private final int checkDrawable;

   ZtlStatusEnum(String key, int typeColor, int typeIcon, int typeString, int detailIcon, int checkDrawable)
   {
      this.key = key;
      this.typeColor = typeColor;
      this.typeIcon = typeIcon;
      this.typeString = typeString;
      this.detailIcon = detailIcon;
      this.checkDrawable = checkDrawable;
   }

   public int getDetailIcon()
   {
      return detailIcon;
   }

   public String getKey()
   {
      return key;
   }

   public int getCheckDrawable()
   {
      return checkDrawable;
   }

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

   /**
    * Returns null for a null status, ATTIVO when the status equals the active header text ignoring
    * case, and DISATTIVO for any other string, including an empty one.
    */
   public static ZtlStatusEnum detectStatus(String status)
   {
      ZtlStatusEnum ztlStatusEnum = null;
      if(status != null)
      {
         if (Globals.getInstance().appContext.getString(R.string.lbl_ztl_active_header).equalsIgnoreCase(status)) {
            ztlStatusEnum = ATTIVO;
         } else {
            ztlStatusEnum = DISATTIVO;
         }
      }

      return ztlStatusEnum;
   }
}
