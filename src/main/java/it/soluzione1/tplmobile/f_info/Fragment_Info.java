/*
 * Builds an information screen: it tints the root layout with the background colour of the menu
 * entry currently selected in Globals, fills the labels with resource texts and shared typefaces,
 * and appends the installed app's version name to the version label. Two buttons each open a
 * dialog built from the same WebView layout: the disclaimer loads a bundled asset file and the
 * terms button loads a URL taken from a string resource. The two factory parameters travel in the
 * arguments bundle and are read back in onCreate.
 */
package it.soluzione1.tplmobile.f_info;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link Fragment_Info#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Fragment_Info extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Filled in onCreate from the arguments bundle; both stay null when the fragment was built
     * without arguments.
     */
    private String mParam1;
    private String mParam2;

    TextView tvLogo;
    TextView tvDatiForniti;
    TextView tvVersione;
    TextView tvSoluzione1;

    Button btnDisclaimer;
    Button btnTeC;

    /**
     * Cleared in onDetach, so onButtonPressed does nothing once the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * The framework recreates fragments through this no-argument constructor, so any input must
     * come through the arguments bundle that newInstance sets.
     */
    public Fragment_Info() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment Fragment_Info.
     */
    public static Fragment_Info newInstance(String param1, String param2) {
        Fragment_Info fragment = new Fragment_Info();
        Bundle args = new Bundle();
        // Keeping the values in the arguments bundle rather than in fields lets them survive when
        // the fragment is recreated.
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when the fragment was created with the plain constructor, and the
        // parameters then keep their null defaults.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_info, container, false);

        // Precondition: selectedVoceMenuIndex must be a valid position in voceMenuArrayList, or
        // get() throws before the view exists.
        VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

        RelativeLayout r0 = v.findViewById(R.id.r0);
        // Color.parseColor accepts strings such as "#1A2B3C" and throws IllegalArgumentException
        // for any text it cannot parse.
        if (r0 != null) r0.setBackgroundColor(Color.parseColor(voceMenu.bgColor));

        tvLogo = v.findViewById(R.id.tvLogo);
        tvDatiForniti = v.findViewById(R.id.tvDatiForniti);
        tvVersione = v.findViewById(R.id.tvVersione);
        tvSoluzione1 = v.findViewById(R.id.tvSoluzione1);
        btnDisclaimer = v.findViewById(R.id.btnDisclaimer);
        btnTeC = v.findViewById(R.id.btnTeC);

        tvLogo.setText("T");
        tvLogo.setTypeface(Globals.getInstance().AtbMobile);

        tvDatiForniti.setText(getString(R.string.INFO_TESTO));
        tvDatiForniti.setTypeface(Globals.getInstance().RobotoLight);

        // The plain label is set first so the view still shows it if the package lookup below
        // fails.
        tvVersione.setText(getString(R.string.INFO_VERSIONE));
        btnTeC.setText(getString(R.string.TERMINI_CONDIZIONI));

        PackageInfo pInfo = null;
        try {
            // Flags 0 asks only for basic package data about this app; with versionName "2.1" the
            // label becomes the INFO_VERSIONE text, a space, then "2.1". A NameNotFoundException
            // is only logged.
            pInfo = Globals.getInstance().appContext.getPackageManager().getPackageInfo(Globals.getInstance().appContext.getPackageName(), 0);
            tvVersione.setText(getString(R.string.INFO_VERSIONE) + " " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        tvVersione.setTypeface(Globals.getInstance().RobotoMedium);

        tvSoluzione1.setText("Esempio Software");
        tvSoluzione1.setTypeface(Globals.getInstance().RobotoLight);

        // Each click builds a new dialog whose custom view is inflated with no parent, because the
        // dialog supplies the window.
        btnDisclaimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog alertDialogBuilder = new AlertDialog.Builder(getContext()).create();

                View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_disclaimer, null);
                WebView wvDisclaimer = v.findViewById(R.id.web_disclaimer);
                // The asset file name comes from a string resource and is resolved inside the
                // app's assets folder, so no network is needed.
                wvDisclaimer.loadUrl("file:///android_asset/" + getString(R.string.disclaimer_filename));

                Button btnClose = (Button)v.findViewById(R.id.btn_close);
                // The close button captures the final dialog reference and dismisses that same
                // instance.
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialogBuilder.dismiss();
                    }
                });

                // The content view is attached before show() so the dialog opens with the WebView
                // already in place.
                alertDialogBuilder.setView(v);
                alertDialogBuilder.show();
            }
        });
        // Reuses the disclaimer layout, but loads a remote address from TERMINI_CONDIZIONI_LINK,
        // so its content depends on network access.
        btnTeC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog alertDialogBuilder = new AlertDialog.Builder(getContext()).create();

                View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_disclaimer, null);
                WebView wvDisclaimer = v.findViewById(R.id.web_disclaimer);
                wvDisclaimer.loadUrl(getString(R.string.TERMINI_CONDIZIONI_LINK));

                Button btnClose = (Button)v.findViewById(R.id.btn_close);
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialogBuilder.dismiss();
                    }
                });

                alertDialogBuilder.setView(v);
                alertDialogBuilder.show();
            }
        });

        return v;
    }

    /**
     * Forwards the URI only while a listener is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Host activities implement this to receive the URIs passed to onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
