/*
 * Shows the stops of a route track as a vertical timeline with one row per stop. The row whose
 * stopCode matches the requested stop is highlighted with arrows and a medium typeface. Its index
 * in trackStopPosition splits the rows into three bands: the matching row shows seats and
 * real-time departure, rows after it show real-time departure and icon, and rows before it show
 * only the scheduled time. getView also draws the connecting segments and the node shape from the
 * row's place in the list.
 */
package it.soluzione1.tplmobile._adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.AtbRouteTrackStop;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.ArrayList;

public class Adapter_OrariStop extends BaseAdapter {

	ArrayList<AtbRouteTrackStop> atbRouteTrackStops;
	Context context;
	String stopCode;
	/**
	 * Index of the highlighted stop. Every row decides which band of real-time detail it shows by
	 * comparing its position with this value.
	 */
	int trackStopPosition;

	public Adapter_OrariStop(Context c, ArrayList<AtbRouteTrackStop> atbRouteTrackStops, String stopCode) {
		context = c;
		this.atbRouteTrackStops = atbRouteTrackStops;
		this.stopCode = stopCode;
		// -1 until the matching stop is found. getView looks it up before binding any row.
		trackStopPosition = -1;

	}

	@Override
	public int getCount() {
		return atbRouteTrackStops.size();
	}

	@Override
	public Object getItem(int position) {
		return atbRouteTrackStops.get(position);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View child, ViewGroup parent) {

		AtbRouteTrackStop lineRouteTrackStop = atbRouteTrackStops.get(pos);

		// Takes the first row whose code matches. If no row matches, the value stays -1, so the
		// search runs again on every call and every row falls into the pos > trackStopPosition
		// band.
		if (trackStopPosition == -1) {
			for (int i = 0; i < atbRouteTrackStops.size(); i++) {
				if (atbRouteTrackStops.get(i).stopCode.equals(stopCode)) {
					trackStopPosition = i;
					break;
				}
			}
		}

		// Inflate
		if (child == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			child = layoutInflater.inflate(R.layout.row_linee_risultati, null);
		}

		TextView tvOra = (TextView) child.findViewById(R.id.tvOra);
		TextView tvPosti = (TextView) child.findViewById(R.id.tvPosti);
		ImageView imgRealTime = (ImageView) child.findViewById(R.id.realtime);
		RelativeLayout rIcona = (RelativeLayout) child.findViewById(R.id.rIcona);
		TextView tvNome = (TextView) child.findViewById(R.id.tvNome);

		tvOra.setTypeface(Globals.getInstance().RobotoLight);
		tvPosti.setTypeface(Globals.getInstance().RobotoLight);

		ImageView iv1 = (ImageView) child.findViewById(R.id.iv1);
		ImageView iv2 = (ImageView) child.findViewById(R.id.iv2);

		ImageView segmento_sopra = (ImageView) child.findViewById(R.id.ivSopra);
		ImageView segmento_sotto = (ImageView) child.findViewById(R.id.ivSotto);

		// l'elemento 0 non ha il segmento sopra, mentre l'ultimo elemento non ha il segmento sotto, gli elementi centrali hanno tutti e due

		if (pos == 0) {
			segmento_sopra.setVisibility(View.INVISIBLE);
			segmento_sotto.setVisibility(View.VISIBLE);
			rIcona.setBackgroundResource(R.drawable.quadrato_pieno);
		} else if (pos == atbRouteTrackStops.size() - 1) {
			segmento_sopra.setVisibility(View.VISIBLE);
			segmento_sotto.setVisibility(View.INVISIBLE);
			rIcona.setBackgroundResource(R.drawable.quadrato_pieno);
		} else {
			segmento_sopra.setVisibility(View.VISIBLE);
			segmento_sotto.setVisibility(View.VISIBLE);
			rIcona.setBackgroundResource(R.drawable.cerchio_vuoto);
		}

		// imposta la freccia
		if (lineRouteTrackStop.stopCode.equals(stopCode)) {
			rIcona.setBackgroundResource(R.drawable.cerchio_pieno);
			iv1.setVisibility(View.VISIBLE);
			iv2.setVisibility(View.VISIBLE);
			tvNome.setTypeface(Globals.getInstance().RobotoMedium);
			// Keeps the value in step with the matching row.
			trackStopPosition = pos;
		} else {
			iv1.setVisibility(View.INVISIBLE);
			iv2.setVisibility(View.INVISIBLE);
			tvNome.setTypeface(Globals.getInstance().RobotoLight);
		}

		// Starts from the scheduled arrival time. The branches below replace it with the real-time
		// departure where one exists.
		tvOra.setText(Utils.formatTime(lineRouteTrackStop.getArrivalTime()));
		if (pos == trackStopPosition) {
			if (lineRouteTrackStop.realTime == false) {
				tvPosti.setText(" ");
				imgRealTime.setVisibility(View.INVISIBLE);
			} else {
				// A negative seat count is treated as unknown and leaves a blank instead of a
				// number.
				if (lineRouteTrackStop.availableSeats >= 0)
					tvPosti.setText(context.getString(R.string.ROUTE_AVAILABLE_SEATS) + " " + lineRouteTrackStop.availableSeats);
				else
					tvPosti.setText(" ");
				if (lineRouteTrackStop.getDepartureTimeRealTime() != null) {
					tvOra.setText(Utils.formatTime(lineRouteTrackStop.getDepartureTimeRealTime()));
				}
				imgRealTime.setVisibility(View.VISIBLE);
			}
		} else if (pos > trackStopPosition) {
			tvPosti.setText(" ");
			if (lineRouteTrackStop.realTime == false) {
				imgRealTime.setVisibility(View.INVISIBLE);
			} else {

				imgRealTime.setVisibility(View.VISIBLE);

			}
			if (lineRouteTrackStop.getDepartureTimeRealTime() != null) {
				tvOra.setText(Utils.formatTime(lineRouteTrackStop.getDepartureTimeRealTime()));
			}
		} else {
			tvPosti.setText(" ");
			imgRealTime.setVisibility(View.INVISIBLE);
		}

		tvNome.setText(lineRouteTrackStop.getStopName());

		return child;
	}
}
