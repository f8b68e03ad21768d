/*
 * Feeds an expandable list of MapRoute journey options. Each group row summarises the first three
 * steps of the route's leg as mode glyph, line name and seat count, plus the departure–arrival
 * times. Each child row details one step: its stop, instruction, duration and distance, time,
 * seats, and a real-time info button. Steps come from mapRoute.getMapLeg().getSteps().
 * getChildrenCount exposes every step except the last, and getChildView uses size() - 2 to spot
 * the final visible child. Highlight and accent colours come from the selected group position and
 * menu index held in the Globals singleton.
 */
package it.soluzione1.tplmobile._adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.MapRoute;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._model.enums.TravelModeEnum;
import it.soluzione1.tplmobile._model.maps.MapStep;
import it.soluzione1.tplmobile._model.maps.TransitStepDetail;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.List;

public class ExpandablePercorsiListViewAdapter extends BaseExpandableListAdapter {

    Context context;
    /**
     * Group order follows this list, and group ids are simply list positions.
     */
    private final List<MapRoute> itemList;

    public ExpandablePercorsiListViewAdapter(Context context, List<MapRoute> itemList) {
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

    /**
     * Fills three fixed step slots from the leg's steps in order. Slot n is filled only when the
     * leg has more than n - 1 steps, and otherwise its glyph and seat views are hidden. The slots
     * are unrolled copies of the same logic, so a change to one must be mirrored in the other two.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isLastChild, View view, ViewGroup parent) {

        MapRoute mapRoute = (MapRoute) getGroup(groupPosition);

        if (view == null) {

            LayoutInflater inf = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            view = inf.inflate(R.layout.row_transit_parent, null);
        }

        TextView tvRoute1 = (TextView) view.findViewById(R.id.tvRoute1);
        TextView tvRoute2 = (TextView) view.findViewById(R.id.tvRoute2);
        TextView tvRoute3 = (TextView) view.findViewById(R.id.tvRoute3);

        TextView tvLine1 = (TextView) view.findViewById(R.id.tvLine1);
        TextView tvLine2 = (TextView) view.findViewById(R.id.tvLine2);
        TextView tvLine3 = (TextView) view.findViewById(R.id.tvLine3);

        TextView tvPosti1 = (TextView) view.findViewById(R.id.tvPosti1);
        TextView tvPosti2 = (TextView) view.findViewById(R.id.tvPosti2);
        TextView tvPosti3 = (TextView) view.findViewById(R.id.tvPosti3);

        TextView tvOltre = (TextView) view.findViewById(R.id.tvOltre);
        TextView tvOrari = (TextView) view.findViewById(R.id.tvOrari);

        ImageView imgRealTime = (ImageView) view.findViewById(R.id.realtime);

        tvOrari.setTypeface(Globals.getInstance().RobotoMedium);
        tvRoute1.setTypeface(Globals.getInstance().AtbMobile);
        tvRoute2.setTypeface(Globals.getInstance().AtbMobile);
        tvRoute3.setTypeface(Globals.getInstance().AtbMobile);

        tvLine1.setTypeface(Globals.getInstance().RobotoMedium);
        tvLine2.setTypeface(Globals.getInstance().RobotoMedium);
        tvLine3.setTypeface(Globals.getInstance().RobotoMedium);

        tvPosti1.setTypeface(Globals.getInstance().RobotoMedium);
        tvPosti2.setTypeface(Globals.getInstance().RobotoMedium);
        tvPosti3.setTypeface(Globals.getInstance().RobotoMedium);

        List<MapStep> steps = mapRoute.getMapLeg().getSteps();

        // All slot texts and the real-time icon are reset first, because a recycled row may still
        // show data from another route. Each slot then sets only what applies to its step.
        tvRoute1.setText("");
        tvRoute2.setText("");
        tvRoute3.setText("");

        tvLine1.setText("");
        tvLine2.setText("");
        tvLine3.setText("");

        tvPosti1.setText("");
        tvPosti2.setText("");
        tvPosti3.setText("");

        imgRealTime.setVisibility(View.GONE);

        if (steps.size() > 0) {

            MapStep mapStep = steps.get(0);

            String lineDetail_;

            if (mapStep.getTransitStepDetail() != null) {
                lineDetail_ = mapStep.getTransitStepDetail().getLineShortName();
            } else {
                lineDetail_ = "";
            }

            // The line name is shown only when the step has a transit detail with a non-null,
            // non-empty short name. Walking steps therefore leave the slot's line text blank.
            if (lineDetail_ != null) {

                if (!lineDetail_.equals("")) {

                    tvLine1.setText(lineDetail_.trim());

                }
            }

            // "u" and "O" are single characters shown in the AtbMobile typeface set on these views
            // above. They mark walking and transit steps respectively.
            if (mapStep.getTravelMode() == TravelModeEnum.WALKING) {

                tvRoute1.setText("u");

                tvPosti1.setVisibility(TextView.INVISIBLE);

            } else if (mapStep.getTravelMode() == TravelModeEnum.TRANSIT) {

                tvRoute1.setText("O");

                // A seat count of -1 means no seat figure is shown. The text then stays empty from
                // the reset above.
                if (mapStep.getTransitStepDetail().getAvailableSeats() != -1) {

                    int avaiableSeats = mapStep.getTransitStepDetail().getAvailableSeats();

                    tvPosti1.setText(context.getString(R.string.ROUTE_AVAILABLE_SEATS_SHORT) + " " + avaiableSeats);
                    tvPosti1.setVisibility(TextView.VISIBLE);
                }

                // The real-time icon is shared by all three slots, so it becomes visible if any of
                // the first three transit steps is real-time.
                if (mapStep.getTransitStepDetail().getRealTime()) {

                    imgRealTime.setVisibility(View.VISIBLE);

                }

            }

            tvRoute1.setVisibility(TextView.VISIBLE);

        } else {

            tvRoute1.setVisibility(TextView.INVISIBLE);
            tvPosti1.setVisibility(TextView.INVISIBLE);

        }

        // Second slot, same rules as the first, applied to steps.get(1).
        if (steps.size() > 1) {

            MapStep mapStep = steps.get(1);

            String lineDetail_;

            if (mapStep.getTransitStepDetail() != null) {
                lineDetail_ = mapStep.getTransitStepDetail().getLineShortName();
            } else {
                lineDetail_ = "";
            }

            if (lineDetail_ != null) {

                if (!lineDetail_.equals("")) {

                    tvLine2.setText(lineDetail_.trim());

                }
            }

            if (mapStep.getTravelMode() == TravelModeEnum.WALKING) {

                tvRoute2.setText("u");
                tvPosti2.setVisibility(TextView.INVISIBLE);

            } else if (mapStep.getTravelMode() == TravelModeEnum.TRANSIT) {

                tvRoute2.setText("O");

                if (mapStep.getTransitStepDetail().getAvailableSeats() != -1) {

                    int avaiableSeats = mapStep.getTransitStepDetail().getAvailableSeats();
                    tvPosti2.setText(context.getString(R.string.ROUTE_AVAILABLE_SEATS_SHORT) + " " + avaiableSeats);
                    tvPosti2.setVisibility(TextView.VISIBLE);

                }

                if (mapStep.getTransitStepDetail().getRealTime()) {

                    imgRealTime.setVisibility(View.VISIBLE);

                }

            }

            tvRoute2.setVisibility(TextView.VISIBLE);

        } else {

            tvRoute2.setVisibility(TextView.INVISIBLE);
            tvPosti2.setVisibility(TextView.INVISIBLE);

        }

        // Third slot, same rules again, applied to steps.get(2).
        if (steps.size() > 2) {

            MapStep mapStep = steps.get(2);

            String lineDetail_;

            if (mapStep.getTransitStepDetail() != null) {
                lineDetail_ = mapStep.getTransitStepDetail().getLineShortName();
            } else {
                lineDetail_ = "";
            }

            if (lineDetail_ != null) {

                if (!lineDetail_.equals("")) {
                    tvLine3.setText(lineDetail_.trim());
                }
            }

            if (mapStep.getTravelMode() == TravelModeEnum.WALKING) {

                tvRoute3.setText("u");

                tvPosti3.setVisibility(TextView.INVISIBLE);

            } else if (mapStep.getTravelMode() == TravelModeEnum.TRANSIT) {

                tvRoute3.setText("O");

                if (mapStep.getTransitStepDetail().getAvailableSeats() != -1) {

                    int avaiableSeats = mapStep.getTransitStepDetail().getAvailableSeats();

                    tvPosti3.setText(context.getString(R.string.ROUTE_AVAILABLE_SEATS_SHORT) + " " + avaiableSeats);
                    tvPosti3.setVisibility(TextView.VISIBLE);
                }

                if (mapStep.getTransitStepDetail().getRealTime()) {

                    imgRealTime.setVisibility(View.VISIBLE);

                }

            }

            tvRoute3.setVisibility(TextView.VISIBLE);

        } else {

            tvRoute3.setVisibility(TextView.INVISIBLE);
            tvPosti3.setVisibility(TextView.INVISIBLE);

        }

        // The overflow marker appears only when there are steps beyond the three shown. For
        // example, a 5-step leg fills slots 1–3 and shows tvOltre, while a 3-step leg hides it.
        if (steps.size() < 4) {
            tvOltre.setVisibility(TextView.INVISIBLE);
        } else {
            tvOltre.setVisibility(TextView.VISIBLE);
        }

        tvOrari.setText(mapRoute.getMapLeg().getTextTimeDeparture() + " - " + mapRoute.getMapLeg().getTextTimeArrival());


        // The selected group recolours every text and swaps the real-time drawable to its
        // highlighted variant, while other groups revert to dark grey. Both paths set every view
        // so recycled rows are consistent.
        if (groupPosition == Globals.getInstance().selectedGroupPosition) {

            VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

            tvRoute1.setTextColor(Color.parseColor(voceMenu.bgColor));
            tvRoute2.setTextColor(Color.parseColor(voceMenu.bgColor));
            tvRoute3.setTextColor(Color.parseColor(voceMenu.bgColor));

            tvLine1.setTextColor(Color.parseColor(voceMenu.bgColor));
            tvLine2.setTextColor(Color.parseColor(voceMenu.bgColor));
            tvLine3.setTextColor(Color.parseColor(voceMenu.bgColor));

            tvPosti1.setTextColor(Color.parseColor(voceMenu.bgColor));
            tvPosti2.setTextColor(Color.parseColor(voceMenu.bgColor));
            tvPosti3.setTextColor(Color.parseColor(voceMenu.bgColor));

            tvOltre.setTextColor(Color.parseColor(voceMenu.bgColor));

            tvOrari.setTextColor(Color.parseColor(voceMenu.bgColor));

            imgRealTime.setImageResource(R.drawable.real_time_r3);

        } else {

            tvRoute1.setTextColor(ContextCompat.getColor(context, R.color.grigioScuro));
            tvRoute2.setTextColor(ContextCompat.getColor(context, R.color.grigioScuro));
            tvRoute3.setTextColor(ContextCompat.getColor(context, R.color.grigioScuro));

            tvLine1.setTextColor(ContextCompat.getColor(context, R.color.grigioScuro));
            tvLine2.setTextColor(ContextCompat.getColor(context, R.color.grigioScuro));
            tvLine3.setTextColor(ContextCompat.getColor(context, R.color.grigioScuro));

            tvPosti1.setTextColor(ContextCompat.getColor(context, R.color.grigioScuro));
            tvPosti2.setTextColor(ContextCompat.getColor(context, R.color.grigioScuro));
            tvPosti3.setTextColor(ContextCompat.getColor(context, R.color.grigioScuro));

            tvOltre.setTextColor(ContextCompat.getColor(context, R.color.grigioScuro));
            tvOrari.setTextColor(ContextCompat.getColor(context, R.color.grigioScuro));

            imgRealTime.setImageResource(R.drawable.real_time_n3);
        }

        return view;

    }

    /**
     * Children index straight into the leg's steps, so childPosition n is steps.get(n).
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {

        List<MapStep> chList = itemList.get(groupPosition).getMapLeg().getSteps();

        return chList.get(childPosition);

    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        return childPosition;

    }

    /**
     * Binds one step of the route as a child row. The row's position decides the time shown and
     * which connector lines appear: the first child shows the leg's departure, and the child at
     * size() - 2 is the last visible one and shows the leg's arrival. For a 2-step leg there is a
     * single child 0, which matches both tests. The first branch wins, so it shows departure, and
     * both connector lines are hidden.
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View view, ViewGroup parent) {

        final MapRoute mapRoute = itemList.get(groupPosition);
        final MapStep mapStep = (MapStep) getChild(groupPosition, childPosition);
        final TransitStepDetail transitStepDetail = mapStep.getTransitStepDetail();

        if (view == null) {

            LayoutInflater layoutInflater = (LayoutInflater) context

                    .getSystemService(context.LAYOUT_INFLATER_SERVICE);

            view = layoutInflater.inflate(R.layout.row_transit_child, null);

        }

        // Child rows always use the accent colour of the selected menu entry, whichever group is
        // selected.
        final VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

        TextView tv1 = (TextView) view.findViewById(R.id.tv1);
        TextView tv2 = (TextView) view.findViewById(R.id.tv2);
        TextView tv3 = (TextView) view.findViewById(R.id.tv3);
        TextView tvPosti = (TextView) view.findViewById(R.id.tvPosti);

        ImageView imgRealTime = (ImageView) view.findViewById(R.id.realtime);

        final ImageButton btnIconaInfo = (ImageButton) view.findViewById(R.id.btnIconInfo);

        TextView tvOrario1 = (TextView) view.findViewById(R.id.tvOrario1);
        TextView tvOrario2 = (TextView) view.findViewById(R.id.tvOrario2);

        TextView tvNomeFermata = (TextView) view.findViewById(R.id.tvNomeFermata);
        TextView tvIstruzioni = (TextView) view.findViewById(R.id.tvIstruzioni);
        TextView tvDurataEDistanza = (TextView) view.findViewById(R.id.tvDurataEDistanza);

        ImageView ivLineaSu = (ImageView) view.findViewById(R.id.ivLineaSu);
        ImageView ivLineaGiu = (ImageView) view.findViewById(R.id.ivLineaGiu);

        tvOrario1.setTypeface(Globals.getInstance().RobotoLight);
        tvOrario2.setTypeface(Globals.getInstance().RobotoLight);
        tvNomeFermata.setTypeface(Globals.getInstance().RobotoLight);
        tvIstruzioni.setTypeface(Globals.getInstance().RobotoLight);
        tvDurataEDistanza.setTypeface(Globals.getInstance().RobotoLight);

        tv1.setTypeface(Globals.getInstance().RobotoMedium);
        tv2.setTypeface(Globals.getInstance().AtbMobile);
        tv3.setTypeface(Globals.getInstance().RobotoLight);
        tvPosti.setTypeface(Globals.getInstance().RobotoLight);

        tvIstruzioni.setTextColor(Color.parseColor(voceMenu.bgColor));
        tv1.setTextColor(Color.parseColor(voceMenu.bgColor));
        tv2.setTextColor(Color.parseColor(voceMenu.bgColor));
        tv3.setTextColor(Color.parseColor(voceMenu.bgColor));
        tvPosti.setTextColor(Color.parseColor(voceMenu.bgColor));

        tvOrario1.setTextColor(Color.parseColor(voceMenu.bgColor));
        tvOrario2.setTextColor(Color.parseColor(voceMenu.bgColor));

        RelativeLayout rOrarioPartenza = (RelativeLayout) view.findViewById(R.id.rOrarioPartenza);

        // The departure header block appears only on the first child and shows the whole leg's
        // departure time.
        if (childPosition > 0) {

            rOrarioPartenza.setVisibility(View.GONE);

        } else {

            rOrarioPartenza.setVisibility(View.VISIBLE);

            if (mapRoute != null) {
                tvOrario2.setText(mapRoute.getMapLeg().getTextTimeDeparture());
            }

        }

        String lineDetail;

        if (mapStep.getTransitStepDetail() != null) {
            lineDetail = mapStep.getTransitStepDetail().getLineShortName();
        } else {
            lineDetail = "";
        }

        // With no transit detail or no line name, tv1 gets a single space rather than a line
        // number.
        if (lineDetail != null) {
            if (!lineDetail.equals("")) {
                tv1.setText(lineDetail.trim());
            } else {
                tv1.setText(" ");
            }
        } else {
            tv1.setText(" ");
        }

        // Cleared first so a recycled row never keeps a previous step's stop name when this step
        // has none.
        tvNomeFermata.setText("");

        if (transitStepDetail != null) {

            if (transitStepDetail.getStopArrival() != null) {

                tvNomeFermata.setText(transitStepDetail.getStopArrival());

            }
        }

        tvIstruzioni.setText(mapStep.getInstruction());

        int stepDuration = mapStep.getDuration();

        // Combines Utils-formatted duration and distance, for example "<duration> - <distance>",
        // from the step's own values.
        tvDurataEDistanza.setText(Utils.formatTimeDuration(stepDuration, false) + " - " + Utils.formatDistance(context, mapStep.getDistance()));

        tv3.setText("");

        // Time column rule: child 0 shows the leg departure, and the last visible child (size() -
        // 2) shows the leg arrival. Any child in between shows its transit arrival time when there
        // is one, and otherwise stays blank.
        if (childPosition == 0) {

            tv3.setText(mapRoute.getMapLeg().getTextTimeDeparture());

        } else if (childPosition == mapRoute.getMapLeg().getSteps().size() - 2) {

            tv3.setText(mapRoute.getMapLeg().getTextTimeArrival());

        } else {

            if (transitStepDetail != null) {

                if (transitStepDetail.getTimeArrival() != null) {

                    tv3.setText(transitStepDetail.getTimeArrival());

                }

            }
        }

        // The info message holds the formatted real-time departure, and stays empty when there is
        // no transit detail or no real-time departure.
        String msgButtonInfo = "";

        if (transitStepDetail != null && transitStepDetail.getDepartureTimeRealTime() != null) {
            msgButtonInfo = Utils.formatTime(transitStepDetail.getDepartureTimeRealTime());
        }

        // Copied into a final local so the click listener created below can capture it.
        final String finalMsgButtonInfo = msgButtonInfo;

        // Walking steps hide seats, the real-time icon and the info button. Transit steps show
        // seats only when the count is not -1, and show the icon and button only for real-time
        // data.
        if (mapStep.getTravelMode() == TravelModeEnum.WALKING) {

            tv2.setText("u");

            imgRealTime.setVisibility(View.GONE);

            tvPosti.setVisibility(View.GONE);

            btnIconaInfo.setVisibility(View.GONE);

        } else if (mapStep.getTravelMode() == TravelModeEnum.TRANSIT) {

            tv2.setText("O");

            if (mapStep.getTransitStepDetail().getAvailableSeats() != -1) {

                int avaiableSeats = mapStep.getTransitStepDetail().getAvailableSeats();

                tvPosti.setText(this.context.getString(R.string.ROUTE_AVAILABLE_SEATS) + " " + avaiableSeats);
                tvPosti.setTypeface(Globals.getInstance().RobotoLight);
                tvPosti.setVisibility(View.VISIBLE);
            } else {
                tvPosti.setVisibility(View.GONE);
            }

            if (mapStep.getTransitStepDetail().getRealTime()) {

                imgRealTime.setVisibility(View.VISIBLE);

                btnIconaInfo.setVisibility(View.VISIBLE);

            } else {

                imgRealTime.setVisibility(View.GONE);

                btnIconaInfo.setVisibility(View.GONE);

            }

        }

        // A new listener is attached on every bind, replacing whatever a recycled view carried.
        // Each button therefore reports the time of the step it currently shows.
        btnIconaInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The dialog is built from the root view's context and shows the localised
                // real-time prefix followed by the departure time. Its OK button only dismisses
                // it.
                if (finalMsgButtonInfo != "") {

                    AlertDialog.Builder alertbox = new AlertDialog.Builder(view.getRootView().getContext());
                    alertbox.setMessage(ExpandablePercorsiListViewAdapter.this.context.getString(R.string.ROUTE_REALTIME_MSG) + " " + finalMsgButtonInfo);

                    alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });

                    alertbox.show();

                }

            }
        });

        // The upward connector is hidden on the first child and the downward one on the last
        // visible child. The drawn line therefore runs only between steps, in the accent colour.
        if (childPosition == 0) {

            ivLineaSu.setVisibility(View.INVISIBLE);

        } else {

            ivLineaSu.setVisibility(View.VISIBLE);
            ivLineaSu.setBackgroundColor(Color.parseColor(voceMenu.bgColor));

        }

        if (childPosition == mapRoute.getMapLeg().getSteps().size() - 2) {

            ivLineaGiu.setVisibility(View.INVISIBLE);

        } else {

            ivLineaGiu.setVisibility(View.VISIBLE);
            ivLineaGiu.setBackgroundColor(Color.parseColor(voceMenu.bgColor));

        }

        return view;

    }

    /**
     * The last step is never listed as a child. For example, a leg of 5 steps gives 4 children at
     * positions 0–3, and position 3 equals 5 - 2, the "last visible" index used in getChildView. A
     * 1-step leg gives no children.
     */
    @Override
    public int getChildrenCount(int groupPosition) {

        List<MapStep> chList = itemList.get(groupPosition).getMapLeg().getSteps();

        return chList.size() - 1;
    }
}
