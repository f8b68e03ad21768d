/*
 * Robolectric tests for two main-screen lists: bike-sharing stations (top-level entry 4) and ZTL
 * zones (entry 5), sorted from the user's position. setUp resets the BikeZtlApi data and puts a
 * fixed location in Globals, and tearDown clears that location and the selected menu index,
 * because the singleton lasts across tests. Some tests change BikeZtlApi's lists before launching
 * or between loads to steer what the server answers. open taps an entry and waits for its rows,
 * and names and tap read and select rows.
 */
package it.soluzione1.tplmobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.location.Location;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.soluzione1.tplmobile._model.Servizio;
import it.soluzione1.tplmobile._model.StazioneBike;
import it.soluzione1.tplmobile._model.Ztl;
import it.soluzione1.tplmobile._utils.Globals;
import stubs.BikeZtlApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BikeZtlTest {

    /**
     * Positions in the main screen's top-level strip, passed to App.tapTop.
     */
    static final int BIKE = 4, ZTL = 5;

    @Before
    public void setUp() {
        BikeZtlApi.reset();
        Location here = new Location("test"); // near Porta Nuova
        here.setLatitude(45.6950);
        here.setLongitude(9.6700);
        // The nearest-first order and distances such as 0.63Km for Stazione FS are measured from
        // this point.
        Globals.getInstance().userLocation = here;
    }

    @After
    public void tearDown() {
        BikeZtlApi.reset();
        Globals.getInstance().userLocation = null;
        // Reset to 0 so the shared singleton doesn't carry the entry tapped here into the next
        // test.
        Globals.getInstance().selectedVoceMenuIndex = 0;
    }

    /** Opens the top-level entry and waits until its list holds at least `min` rows. */
    static ListView open(Activity main, int top, int min) throws Exception {
        App.tapTop(main, top);
        ListView list = main.findViewById(R.id.listView);
        // Waits for at least `min` rows; the settle that follows lets later posted updates reach
        // the list.
        App.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= min);
        App.settle(100);
        return list;
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Each row holds either a StazioneBike or a Ztl; any other item would throw
            // ClassCastException.
            names.add(item instanceof StazioneBike ? ((StazioneBike) item).getNome() : ((Ztl) item).getDenominazione());
        }
        return names;
    }

    static void tap(ListView list, int position) {
        // getChildAt counts from the first visible row, so the child matches `position` only while
        // the list is scrolled to the top.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void bikeStationsOfTheComuneNearestFirstAndOneSelected() throws Exception {
        Activity main = App.launch();
        ListView list = open(main, BIKE, 1);
        assertEquals(Arrays.asList("Porta Nuova", "Stazione FS", "Città Alta", "Ospedale"), names(list));
        assertTrue(App.texts(main).containsAll(Arrays.asList("Stazione FS", "3 biciclette disponibili", "5 posti liberi", "0.63Km")));

        // Tapping the same row twice selects it and then clears the selection.
        tap(list, 1);
        assertTrue(list.getChildAt(1).isSelected());
        tap(list, 1);
        assertFalse(list.getChildAt(1).isSelected());
    }

    @Test
    public void soloDisponibiliKeepsStationsWithBikes() throws Exception {
        Activity main = App.launch();
        ListView list = open(main, BIKE, 1);
        // The filter drops Porta Nuova from the list and shows the bgON marker; a second click
        // brings back all four stations.
        main.findViewById(R.id.btnSoloDisponibili).performClick();
        assertEquals(Arrays.asList("Stazione FS", "Città Alta", "Ospedale"), names(list));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bgON).getVisibility());

        main.findViewById(R.id.btnSoloDisponibili).performClick();
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void bikeComuneWithoutStationsShowsAnEmptyList() throws Exception {
        // Removes the stations with comune 5029 before launch, so the screen gets an empty answer.
        BikeZtlApi.stazioni.removeIf(s -> s.optString("comune").equals("5029"));
        Activity main = App.launch();
        App.tapTop(main, BIKE);
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        App.waitFor(() -> !progress.isShowing());
        assertEquals(0, ((ListView) main.findViewById(R.id.listView)).getAdapter().getCount());
        // The progress dialog is still the latest, so an empty list shows no error or no-data
        // dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == progress);
    }

    @Test
    public void ztlActiveZonesNearestFirstAndOneSelected() throws Exception {
        Activity main = App.launch();
        ListView list = open(main, ZTL, 1);
        assertEquals(Arrays.asList("Centro Piacentiniano", "Borgo Pignolo", "Città Alta"), names(list));
        assertTrue(App.texts(main).containsAll(Arrays.asList("Borgo Pignolo", "Via Pignolo", "0.57Km")));

        tap(list, 2);
        assertTrue(list.getChildAt(2).isSelected());
        tap(list, 2);
        assertFalse(list.getChildAt(2).isSelected());
    }

    @Test
    public void ztlListComesFromTheCacheUntilTheServiceIsUpdated() throws Exception {
        Activity main = App.launch();
        open(main, ZTL, 3);
        // After the first load, Città Alta is marked NON ATTIVA on the server only.
        for (JSONObject zone : BikeZtlApi.ztl) if (zone.getString("denominazione").equals("Città Alta")) zone.put("stato", "NON ATTIVA");

        // Reopening still lists it, so the list came from the cache, not a new request.
        assertTrue(names(open(main, ZTL, 3)).contains("Città Alta"));

        Servizio servizio = Globals.getInstance().servizioMap.get(main.getString(R.string.network_uri_ztl));
        long dataAggiornamento = servizio.dataAggiornamento;
        try {
            // Setting the service's update time to now makes the next tap fetch again, and that
            // answer no longer includes Città Alta.
            servizio.dataAggiornamento = System.currentTimeMillis();
            App.tapTop(main, ZTL);
            ListView list = main.findViewById(R.id.listView);
            App.waitFor(() -> list.getAdapter().getCount() == 2);
            assertEquals(Arrays.asList("Centro Piacentiniano", "Borgo Pignolo"), names(list));
        } finally {
            // Restored in finally because the Servizio object lives in the shared Globals map.
            servizio.dataAggiornamento = dataAggiornamento;
        }
    }

    @Test
    public void ztlEmptyAnswerShowsNoData() throws Exception {
        BikeZtlApi.ztl.clear();
        Activity main = App.launch();
        App.tapTop(main, ZTL);
        // An empty zone answer shows the TPL_NODATA toast and leaves the list empty.
        App.waitFor(() -> main.getString(R.string.TPL_NODATA).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((ListView) main.findViewById(R.id.listView)).getAdapter().getCount());
    }
}
