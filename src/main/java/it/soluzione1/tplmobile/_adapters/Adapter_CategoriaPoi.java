/*
 * Binds CategoriaPoi items to row_poi rows. ArrayAdapter handles row reuse and inflation, and
 * getView then sets the font and replaces the text with the category name.
 */
package it.soluzione1.tplmobile._adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.CategoriaPoi;
import it.soluzione1.tplmobile._utils.Globals;

import java.util.ArrayList;

/**
 * Adapter that lists the point-of-interest categories by name, one text view per row.
 */
public class Adapter_CategoriaPoi extends ArrayAdapter<CategoriaPoi> {

    public Adapter_CategoriaPoi(Context context, ArrayList<CategoriaPoi> categoriaPoiList) {
        // ArrayAdapter would fill tv with toString(). getView overwrites it with nome.
        super(context, R.layout.row_poi, R.id.tv, categoriaPoiList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super reuses convertView or inflates row_poi.
        View view = super.getView(position, convertView, parent);
        TextView tv = (TextView) view.findViewById(R.id.tv);
        tv.setTypeface(Globals.getInstance().RobotoLight);
        tv.setText(getItem(position).nome);
        return view;
    }
}
