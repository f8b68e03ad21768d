/*
 * Feeds an expandable list of AtbRoute objects: each group row shows the route's long name, and
 * each child row shows one terminus, capolineaAndata or capolineaRitorno. getChildrenCount counts
 * the non-empty terminus fields, and getChildView picks the field to show for a child index from
 * the same fields, so the two must stay in step. Group colouring reads the selected group position
 * and menu index from the shared Globals singleton, so those must hold valid values whenever the
 * list is drawn or refreshed.
 */
package it.soluzione1.tplmobile._adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.AtbRoute;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;

import java.util.List;

public class ExpandableLineeListViewAdapter extends BaseExpandableListAdapter {

    /**
     * Used to get the layout inflater for rows and to resolve colour resources.
     */
    Context context;
    private final List<AtbRoute> itemList;

    public ExpandableLineeListViewAdapter(Context context, List<AtbRoute> itemList) {


        this.itemList = itemList;

        this.context = context;

    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    @Override
    public Object getGroup(int groupPosition) {

        return itemList.get(groupPosition);

    }

    @Override
    public int getGroupCount() {

        return this.itemList.size();

    }

    @Override
    public long getGroupId(int groupPosition) {

        return groupPosition;

    }

    @Override
    public View getGroupView(int groupPosition, boolean isLastChild,
                             View view, ViewGroup parent) {

        AtbRoute atbRoute = (AtbRoute) getGroup(groupPosition);

        // A non-null view is a recycled row that is already inflated, so only its content is
        // rebound below.
        if (view == null) {

            LayoutInflater inf = (LayoutInflater) context

                    .getSystemService(context.LAYOUT_INFLATER_SERVICE);

            view = inf.inflate(R.layout.row_linee_parent, null);

        }

        TextView tvNumero = (TextView) view

                .findViewById(R.id.tvNumero);

        tvNumero.setTypeface(Globals.getInstance().RobotoLight);


        // The selected group takes the current menu's bgColor, and every other group reverts to
        // dark grey. Both branches set a colour so a recycled row never keeps a stale highlight.
        // bgColor must be a string that Color.parseColor accepts.
        if (groupPosition == Globals.getInstance().selectedGroupPosition) {

            VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

            tvNumero.setTextColor(Color.parseColor(voceMenu.bgColor));

        } else {

            tvNumero.setTextColor(ContextCompat.getColor(context, R.color.grigioScuro));

        }

        tvNumero.setText(atbRoute.getRouteLongName());


        return view;

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        return null;

    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        return childPosition;

    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,

                             boolean isLastChild, View view, ViewGroup parent) {

        AtbRoute atbRoute = itemList.get(groupPosition);

        if (view == null) {

            LayoutInflater inf = (LayoutInflater) context

                    .getSystemService(context.LAYOUT_INFLATER_SERVICE);

            view = inf.inflate(R.layout.row_linee_child, null);

        }

        TextView tvScegliDirezione = (TextView) view

                .findViewById(R.id.tvScegliDirezione);

        tvScegliDirezione.setTypeface(Globals.getInstance().RobotoLight);

        TextView tvDirezione = (TextView) view

                .findViewById(R.id.tvDirezione);

        tvDirezione.setTypeface(Globals.getInstance().RobotoMedium);

        ImageView ivSfuma = (ImageView) view

                .findViewById(R.id.ivSfuma);

        RelativeLayout rDirezione = (RelativeLayout) view.findViewById(R.id.rDirezione);

        // The "choose direction" heading and the fade image appear only above the first child, so
        // a route shows them once however many directions it has.
        if (childPosition > 0) {
            rDirezione.setVisibility(View.GONE);
            ivSfuma.setVisibility(View.GONE);
        } else {
            rDirezione.setVisibility(View.VISIBLE);
            ivSfuma.setVisibility(View.VISIBLE);
        }

        // Child 0 shows capolineaAndata when it is non-empty; otherwise the child shows capolineaRitorno.
        if (childPosition == 0 && !atbRoute.capolineaAndata.equals("")) {
            tvDirezione.setText(atbRoute.capolineaAndata);
        } else {
            tvDirezione.setText(atbRoute.capolineaRitorno);
        }


        return view;

    }


    /**
     * Each non-empty terminus adds one child, giving 0 to 2. With both set, the count is 2: child
     * 0 shows andata and child 1 shows ritorno. With only ritorno set, the count is 1, and child 0
     * falls through to ritorno in getChildView.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        AtbRoute atbRoute = itemList.get(groupPosition);

        int c = 0;
        if (!atbRoute.capolineaAndata.equals("")) {
            c++;
        }
        if (!atbRoute.capolineaRitorno.equals("")) {
            c++;
        }
        return c;
    }

}
