/*
 * Lists the parking categories, each tied to a header text and a set of Android color, drawable
 * and string resource ids for its marker, label, chevron and on/off filter icons. Three constants
 * resolve their key through Globals' application context while the enum is initialized, so that
 * context must be set before the enum is first used. PYNG instead uses a literal key and 0 for
 * every resource id.
 */
package it.soluzione1.tplmobile._model;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._utils.Globals;

public enum  ParkTypeEnum{

    COPERTO(Globals.getInstance().appContext.getString(R.string.lbl_park_type_coperto_header), R.color.parking_pay, R.drawable.icon_marker_coperto, R.string.lbl_park_type_coperto, R.drawable.icon_chevron_orange, R.drawable.icon_parking_coperto, R.drawable.icon_parking_coperto_gray),
    STRADA(Globals.getInstance().appContext.getString(R.string.lbl_park_type_parcometro_header), R.color.parking_road, R.drawable.icon_marker_parcometro, R.string.lbl_park_type_parcometro, R.drawable.icon_chevron_blue, R.drawable.icon_parking_parcometro, R.drawable.icon_parking_parcometro_gray),
    GRATUITO(Globals.getInstance().appContext.getString(R.string.lbl_park_type_gratuito_header), R.color.parking_free, R.drawable.icon_marker_gratuito, R.string.lbl_park_type_gratuito, R.drawable.icon_chevron_green, R.drawable.icon_parking_gratuito, R.drawable.icon_parking_gratuito_gray),
    /**
     * 0 is Android's null resource id, so code that looks up PYNG's resources must treat it
     * separately.
     */
    PYNG("PYNG", 0, 0, 0, 0, 0, 0);

    private final int typeColor;
    private final int typeIcon;
    private final int typeString;

    private final int detailIcon;
    private final int checkDrawableOn;
    private final int checkDrawableOff;

    /**
     * For the first three constants this is localized header text resolved once at class load, so
     * it follows the locale of that moment and not a fixed identifier.
     */
    private final String key;

    ParkTypeEnum(final String key,
                 final int typeColor,
                 final int typeIcon,
                 final int typeString,
                 final int detailIcon,
                 final int checkDrawableOn,
                 final int checkDrawableOff){

        this.key = key;
        this.typeColor = typeColor;
        this.typeIcon = typeIcon;
        this.typeString = typeString;

        this.detailIcon = detailIcon;
        this.checkDrawableOn = checkDrawableOn;
        this.checkDrawableOff = checkDrawableOff;
    }

    public int getDetailIcon() {
        return detailIcon;
    }

    public String getKey() {
        return key;
    }

    public int getCheckDrawableOff() {
        return checkDrawableOff;
    }

    public int getCheckDrawableOn() {
        return checkDrawableOn;
    }

    /**
     * Returns the same field as getTypeString.
     */
    public int getLabel(){
        return this.typeString;
    }

    public int getTypeColor() {
        return typeColor;
    }

    public int getTypeIcon() {
        return typeIcon;
    }

    public int getTypeString() {
        return typeString;
    }
}
