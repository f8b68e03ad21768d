/*
 * Lists ZTL entries with their name, address and distance in kilometres, all in white text. Each
 * row is bound directly from the Ztl at the same position in the list given to the constructor.
 */
package it.soluzione1.tplmobile._adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.Ztl;
import it.soluzione1.tplmobile._utils.Globals;

import java.util.ArrayList;

public class Adapter_Ztl extends BaseAdapter {

    /**
     * Costruttore
     */
    public Adapter_Ztl(Context c, ArrayList<Ztl> arrayString) {
        context = c;
        this.arrayString = arrayString;
    }

    @Override
    public int getCount() {
        return arrayString.size();
    }

    //Dati
    ArrayList<Ztl> arrayString;

    //Context
    Context context;

    @Override
    public Object getItem(int position) {
        return arrayString.get(position);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View child, ViewGroup parent) {
        Ztl ztl = arrayString.get(pos);

        if (child == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            child = layoutInflater.inflate(R.layout.row_ztl, null);
        }

        TextView tv1 = (TextView) child.findViewById(R.id.tv1);
        TextView tv2 = (TextView) child.findViewById(R.id.tv2);
        TextView tvDistanza = (TextView) child.findViewById(R.id.tvDistanza);

        tv1.setTypeface(Globals.getInstance().RobotoLight);
        tv2.setTypeface(Globals.getInstance().RobotoMedium);
        tvDistanza.setTypeface(Globals.getInstance().RobotoLight);

        // White is set on every bind, so the row layout's own text colours never show.
        tv1.setTextColor(Color.WHITE);
        tv2.setTextColor(Color.WHITE);
        tvDistanza.setTextColor(Color.WHITE);

        tv1.setText(ztl.getDenominazione());
        tv2.setText(ztl.getIndirizzo());
        // The distance in metres is divided by 1000.0 and shown with two decimals. For example,
        // 1534 metres becomes "1.53Km", with the default locale's decimal separator.
        tvDistanza.setText(String.format("%.02fKm", ztl.getDistanzaMetri() / 1000.0));

        return child;
    }
}
