/*
 * Shows the sub-entries of the selected top-level entry in a RecyclerView and passes taps to the
 * host activity. The adapter is attached on the first layout pass, once the list height is known.
 * Both the menu tree and the selected index are read from Globals at that moment.
 */
package it.soluzione1.tplmobile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import it.soluzione1.tplmobile._adapters.Adapter_MenuList;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;

/**
 * The sub-entries of the selected top-level menu entry. The list height goes to
 * Globals.listViewHeight before the adapter binds, since the rows are sized from it.
 */
public class Fragment_MenuList extends Fragment {

    /**
     * The host activity when it implements the interface, otherwise null. It is handed to the
     * adapter to deliver taps.
     */
    private OnListFragmentInteractionListener mListener;

    public Fragment_MenuList() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menulist, container, false);
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The list height is 0 before layout, so the adapter is created here. The listener is
        // never removed, but the adapter check makes every later layout pass a no-op.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (recyclerView.getAdapter() != null) return;
                Globals.getInstance().listViewHeight = recyclerView.getHeight();
                // Reads selectedVoceMenuIndex at layout time, so the activity must set it before
                // the list is laid out.
                recyclerView.setAdapter(new Adapter_MenuList(Globals.getInstance().voceMenuArrayList
                        .get(Globals.getInstance().selectedVoceMenuIndex).array, mListener, getContext()));
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves the listener null.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so that the fragment no longer refers to the activity.
        mListener = null;
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(VoceMenu item);
    }
}
