/*
 * Backs a ListView showing subscriptions grouped under headers. The list mixes Abbonamento_Testata
 * entries, drawn as section rows, with Abbonamento entries, drawn as detail rows. getView picks
 * the inflater and holder through getItemViewType. Because getViewTypeCount declares each type,
 * recycled views come back only to rows of their own type, so casting the tag in getItemView and
 * getSectionView matches the holder that view was built with.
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
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._model.tickets.Abbonamento;
import it.soluzione1.tplmobile._model.tickets.Abbonamento_Class;
import it.soluzione1.tplmobile._model.tickets.Abbonamento_Testata;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.ArrayList;
import java.util.Date;

public class Adapter_MieiAbbonamenti extends BaseAdapter {

    /**
     * The numbers double as indexes, so getViewTypeCount returns VIEW_TYPE_ITEM + 1, which is 3.
     */
    private static final int VIEW_TYPE_NONE    = 0;
    private static final int VIEW_TYPE_SECTION = 1;
    private static final int VIEW_TYPE_ITEM    = 2;

    private ArrayList<Abbonamento_Class> itemList;
    private LayoutInflater layoutInflater;

    private Context context;

    /**
     * Read once when the adapter is built, from the menu selected in Globals at that moment. A
     * later change of selection does not affect the icon colour.
     */
    private VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);


    public Adapter_MieiAbbonamenti(Context context, ArrayList<Abbonamento_Class> itemList) {
        this.itemList = itemList;
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
    }


    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Abbonamento_Class getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = null;
        // An entry of any other Abbonamento_Class subtype gets VIEW_TYPE_NONE and getView returns
        // null for it.
        if (getItemViewType(position) == VIEW_TYPE_SECTION) {
            v = getSectionView(position, convertView, parent);
        } else if (getItemViewType(position) == VIEW_TYPE_ITEM) {
            v = getItemView(position, convertView, parent);
        }

        return v;
    }

    @NonNull
    private View getItemView(int position, View convertView, ViewGroup parent) {
        View v;
        ItemViewHolder itemViewHolder;
        // A new row is inflated only when no recycled view is offered. Its holder is kept in the
        // view tag so that the findViewById lookups are not repeated.
        if (convertView == null) {
            v = layoutInflater.inflate(R.layout.row_miei_abbonamenti, parent, false);
            itemViewHolder = new ItemViewHolder(v);
            v.setTag(itemViewHolder);
        } else {
            v = convertView;
            itemViewHolder = (ItemViewHolder) v.getTag();
        }

        Abbonamento item = (Abbonamento) getItem(position);
        itemViewHolder.tvNome.setTypeface(Globals.getInstance().RobotoMedium);
        itemViewHolder.tvScadenza.setTypeface(Globals.getInstance().RobotoLight);
        // Color.parseColor throws IllegalArgumentException when bgColor is not a colour string it
        // accepts.
        itemViewHolder.tvIcona.setTextColor(Color.parseColor(voceMenu.bgColor));
        itemViewHolder.tvIcona.setTypeface(Globals.getInstance().AtbMobile);
        itemViewHolder.tvNome.setText(item.getTipoAbbonamento());

        // The expiry value is passed to Date(long) as milliseconds since the epoch and formatted
        // with Utils.dateFormat.
        Date date = new Date(item.getDataScadenza());
        String s =  context.getString(R.string.ABBONAMENTO_SCADENZA) + ": " +Utils.dateFormat.format(date);
        itemViewHolder.tvScadenza.setText(s);

        // INVISIBLE hides the fade image but keeps its space, so rows line up whether or not they
        // start a category.
        if (item.primoElementoDellaCategoria) {
            itemViewHolder.ivSfuma.setVisibility(View.VISIBLE);
        } else {
            itemViewHolder.ivSfuma.setVisibility(View.INVISIBLE);
        }

        return v;
    }

    @NonNull
    private View getSectionView(int position, View convertView, ViewGroup parent) {

        View v;
        SectionViewHolder sectionViewHolder;
        if (convertView == null) {
            v = layoutInflater.inflate(R.layout.row_miei_abbonamenti_testata, parent, false);
            sectionViewHolder = new SectionViewHolder(v);
            v.setTag(sectionViewHolder);
        } else {
            v = convertView;
            sectionViewHolder = (SectionViewHolder) v.getTag();
        }

        Abbonamento_Testata item = (Abbonamento_Testata) itemList.get(position);
        sectionViewHolder.tvTitolo.setTypeface(Globals.getInstance().RobotoLight);
        sectionViewHolder.tvTitolo.setText(item.titolo);

        return v;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = VIEW_TYPE_NONE;
        // With an empty list no item is read, and the type is VIEW_TYPE_NONE.
        if (getCount() > 0) {
            Abbonamento_Class listData = getItem(position);
            if (listData instanceof Abbonamento_Testata) {
                viewType = VIEW_TYPE_SECTION;
            } else if (listData instanceof Abbonamento) {
                viewType = VIEW_TYPE_ITEM;
            }
        }
        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_ITEM + 1;
    }

    class SectionViewHolder {
        public TextView tvTitolo;
        public SectionViewHolder(View viewSection) {
            tvTitolo = (TextView) viewSection.findViewById(R.id.tvTitolo);
        }
    }

    class ItemViewHolder {
        public TextView tvIcona, tvNome, tvScadenza;
        public ImageView ivSfuma;
        public ItemViewHolder(View itemView) {
            tvNome = (TextView) itemView.findViewById(R.id.tvNome);
            tvScadenza = (TextView) itemView.findViewById(R.id.tvScadenza);
            tvIcona = (TextView) itemView.findViewById(R.id.tvIcona);
            ivSfuma = (ImageView) itemView.findViewById(R.id.ivSfuma);
        }
    }

}
