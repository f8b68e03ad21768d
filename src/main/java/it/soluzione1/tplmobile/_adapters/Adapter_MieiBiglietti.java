/*
 * Shows a list of purchased tickets split into titled sections, where each element of the list is
 * either a section header (BigliettoAcquistato_Testata) or a ticket (BigliettoAcquistato).
 * getItemViewType classifies a position by its runtime class, and getView uses that type to pick
 * between getSectionView and getItemView. Each of those two methods inflates its own layout once
 * and caches the child views in a holder kept in the view's tag. Ticket rows take their icon
 * colour from the menu entry that was selected when the adapter was built.
 */
package it.soluzione1.tplmobile._adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.BigliettoAcquistato;
import it.soluzione1.tplmobile._model.BigliettoAcquistato_Class;
import it.soluzione1.tplmobile._model.BigliettoAcquistato_Testata;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Adapter_MieiBiglietti extends BaseAdapter
{
    /**
     * Row types returned by getItemViewType; 0 is for an element that is neither a header nor a
     * ticket. All three must stay below getViewTypeCount.
     */
    private static final int VIEW_TYPE_NONE = 0;
    private static final int VIEW_TYPE_SECTION = 1;
    private static final int VIEW_TYPE_ITEM = 2;
    private ArrayList<BigliettoAcquistato_Class> itemList;
    private LayoutInflater layoutInflater;
    private Context context;

    /**
     * This initializer runs once, when the adapter is constructed, so the icon colour comes from
     * the menu entry selected at that moment and does not follow later changes to
     * selectedVoceMenuIndex.
     */
    private VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

    public Adapter_MieiBiglietti(Context context, ArrayList<BigliettoAcquistato_Class> itemList){
        this.itemList = itemList;
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public BigliettoAcquistato_Class getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Calls getItemViewType up to twice for the same position. A position of type
        // VIEW_TYPE_NONE gets null instead of a row.
        return getItemViewType(position) == VIEW_TYPE_SECTION ? getSectionView(position, convertView, parent) :
               getItemViewType(position) == VIEW_TYPE_ITEM ? getItemView(position, convertView, parent) : null;
    }

    @NonNull
    private View getItemView(final int position, View convertView, ViewGroup parent) {
        ItemViewHolder itemViewHolder;
        // The list hands back only a recycled view of the same type, because getItemViewType
        // separates the types and getViewTypeCount declares them. That is why the tag can be cast
        // to ItemViewHolder here.
        if(convertView == null){
            convertView = layoutInflater.inflate(R.layout.row_miei_biglietti, parent, false);
            itemViewHolder = new ItemViewHolder(convertView);
            convertView.setTag(itemViewHolder);
        }else{
            itemViewHolder = (ItemViewHolder) convertView.getTag();
        }
        // This cast holds because getView reaches this method only when the element is a
        // BigliettoAcquistato.
        BigliettoAcquistato item = (BigliettoAcquistato)getItem(position);
        itemViewHolder.tvTariffa.setTypeface(Globals.getInstance().RobotoLight);
        itemViewHolder.tvCosto.setTypeface(Globals.getInstance().RobotoMedium);
        itemViewHolder.tvDataAcquisto.setTypeface(Globals.getInstance().RobotoLight);
        // bgColor must be a colour string that Color.parseColor accepts, such as "#RRGGBB". Any
        // other value throws IllegalArgumentException and fails the whole row.
        itemViewHolder.tvIcona.setTextColor(Color.parseColor(voceMenu.bgColor));
        itemViewHolder.tvIcona.setTypeface(Globals.getInstance().AtbMobile);
        String s = context.getString(R.string.TICKET_DETAILS_PRICE) + " " + item.tariffa + " - " + item.getDescrizioneTariffa();
        itemViewHolder.tvTariffa.setText(s);
        // Uses the device locale, so a cost of 1.5 shows as "€ 1.50", or as "€ 1,50" under an
        // Italian locale.
        s = String.format(Locale.getDefault(),"€ %.2f", item.getCostoBiglietto());
        itemViewHolder.tvCosto.setText(s);
        Date date = new Date(0);
        // Expects exactly fourteen digits: year, month, day, hour, minute, second. If parsing
        // fails, the exception is only printed, and tvDataAcquisto keeps whatever text the view
        // already had.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            date = simpleDateFormat.parse(item.getDataOraInizioTransazione());
            if(!date.equals(""))
                s = context.getString(R.string.TICKET_LABEL_DATE_START) + " " + Utils.dateFormat.format(date) + " " + Utils.timeFormat.format(date);
            else
                s = context.getString(R.string.TICKET_LABEL_DATE_START);
            itemViewHolder.tvDataAcquisto.setText(s);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Visibility is set in both cases because a recycled row still carries the visibility left
        // by the ticket it showed before.
        if(item.primoElementoDellaCategoria)
            itemViewHolder.ivSfuma.setVisibility(View.VISIBLE);
        else
            itemViewHolder.ivSfuma.setVisibility(View.INVISIBLE);

        return convertView;
    }

    @NonNull
    private View getSectionView(int position, View convertView, ViewGroup parent) {

        SectionViewHolder sectionViewHolder;
        if(convertView == null){
            convertView = layoutInflater.inflate(R.layout.row_miei_biglietti_testata, parent, false);
            sectionViewHolder = new SectionViewHolder(convertView);
            convertView.setTag(sectionViewHolder);
        }else{
            sectionViewHolder = (SectionViewHolder) convertView.getTag();
        }
        // This cast holds because getView calls this method only for elements that are
        // BigliettoAcquistato_Testata.
        BigliettoAcquistato_Testata item = (BigliettoAcquistato_Testata)itemList.get(position);
        sectionViewHolder.tvTitolo.setTypeface(Globals.getInstance().RobotoLight);
        sectionViewHolder.tvTitolo.setText(item.titolo);
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        int retVal = VIEW_TYPE_NONE;
        // When the list is empty, the method returns VIEW_TYPE_NONE without reading any element.
        if(getCount()>0)
        {
            BigliettoAcquistato_Class listData = this.getItem(position);
            if(listData instanceof BigliettoAcquistato_Testata)
                retVal = VIEW_TYPE_SECTION;
            else if(listData instanceof BigliettoAcquistato)
                retVal = VIEW_TYPE_ITEM;
        }


        return retVal;
    }

    @Override
    public int getViewTypeCount() {
         // Must cover every value getItemViewType can return (0, 1 and 2), or the list cannot sort
         // recycled views by type.
         return 3;
    }

    class ItemViewHolder{

        public TextView tvTariffa, tvCosto, tvDataAcquisto, tvIcona;
        public ImageView ivSfuma;

        public ItemViewHolder(View itemView) {
            // The tariff text goes into the view with id tvIndirizzo and the cost into tvData, so
            // the layout must keep those ids.
            tvTariffa = (TextView) itemView.findViewById(R.id.tvIndirizzo);
            tvCosto = (TextView) itemView.findViewById(R.id.tvData);
            tvDataAcquisto = (TextView) itemView.findViewById(R.id.tvDataAcquisto);
            tvIcona = (TextView) itemView.findViewById(R.id.tvIcona);
            ivSfuma = (ImageView) itemView.findViewById(R.id.ivSfuma);
        }
    }
    class SectionViewHolder{

        public TextView tvTitolo;
        public SectionViewHolder(View itemView){
            tvTitolo = (TextView) itemView.findViewById(R.id.tvTitolo);
        }
    }
}
