/*
 * Lists the two limited-traffic zone states with their header label, color, icon and label
 * resources, and maps status text to a constant. Each constant reads its key string from the
 * application context in Globals when the enum is first loaded, so that context must already be
 * set.
 */
package it.soluzione1.tplmobile._model;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._utils.Globals;

public enum ZtlStatusEnum {
    ATTIVO(Globals.getInstance().appContext.getString(R.string.lbl_ztl_active_header),
            R.color.ztl_active, R.drawable.icon_marker_ztl, R.string.lbl_ztl_active, R.drawable.icon_marker_ztl,
            R.drawable.icon_marker_ztl),
    DISATTIVO(Globals.getInstance().appContext.getString(R.string.lbl_ztl_inactive_header),
            R.color.ztl_inactive, R.drawable.icon_marker_ztl, R.string.lbl_ztl_inactive, R.drawable.icon_marker_ztl,
            R.drawable.icon_marker_ztl);

    private final String key;
    private final int typeColor;
    private final int typeIcon;
    private final int typeString;
    private final int detailIcon;
    private final int checkDrawable;

    ZtlStatusEnum(String key, int typeColor, int typeIcon, int typeString, int detailIcon, int checkDrawable) {
        this.key = key;
        this.typeColor = typeColor;
        this.typeIcon = typeIcon;
        this.typeString = typeString;
        this.detailIcon = detailIcon;
        this.checkDrawable = checkDrawable;
    }

    /**
     * Returns null for null input and ATTIVO when the text equals the active header label ignoring
     * case. Any other text gives DISATTIVO, so unknown values count as inactive.
     */
    public static ZtlStatusEnum detectStatus(String status) {
        ZtlStatusEnum result = null;
        if (status != null) {
            if (Globals.getInstance().appContext.getString(R.string.lbl_ztl_active_header).equalsIgnoreCase(status)) {
                result = ATTIVO;
            } else {
                result = DISATTIVO;
            }
        }
        return result;
    }

    public int getDetailIcon() {
        return detailIcon;
    }


    public String getKey() {
        return key;
    }


    public int getCheckDrawable() {
        return checkDrawable;
    }


    /**
     * Returns the same resource id as getTypeString.
     */
    public int getLabel() {
        return typeString;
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
