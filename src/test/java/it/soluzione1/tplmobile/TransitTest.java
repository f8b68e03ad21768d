/*
 * Drives the transit screens under Robolectric: the journey planner and its place picker, the
 * route list, line and direction choice with timetables, departures at a stop, and QR scans of
 * stop codes. Pickers are screens started for a result, and back hands the picked screen's result
 * code and intent to the caller by hand, then resumes it. click settles the looper for 50 ms after
 * each press so that asynchronous work can land. Stop and POI data arrive into
 * Globals.fermateHashMap and categoriaPoiArrayList, and the tests wait on these before typing
 * numbers. scan registers a back camera and feeds it a synthetic frame, while typingPause advances
 * the main looper past the lookup delay.
 */
package it.soluzione1.tplmobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Address;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;

import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile.a_trasporti.a_calcolaPercorso.Activity_CalcolaTragitto;
import it.soluzione1.tplmobile.a_trasporti.a_calcolaPercorso.Activity_MostraPercorsi;
import it.soluzione1.tplmobile.a_trasporti.b_linee_ed_orari.Activity_ElencoFermate;
import it.soluzione1.tplmobile.a_trasporti.b_linee_ed_orari.Activity_LineeEdOrariRisultati;
import it.soluzione1.tplmobile.a_trasporti.c_orari_fermata.Activity_OrariFermataRisultati;

import stubs.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Transit: journey planner, place picker, routes, lines and timetables, stop departures, stop QR. */
@RunWith(RobolectricTestRunner.class)
public class TransitTest {

    @Before
    public void reset() {
        // A leftover position would change the planner's starting point, and a leftover session
        // could change other screens, so both are cleared.
        Globals.getInstance().userLocation = null;
        Globals.getInstance().token = null;
        Globals.getInstance().loggedIn = false;
    }

    @Test
    public void planJourneyFromStopNumberToSearchedAddressListsRoutes() throws Exception {
        Activity_CalcolaTragitto planner = App.openMenu(1, 0);
        // Search stays disabled until both ends are set.
        assertFalse(planner.findViewById(R.id.btnSeleziona).isEnabled());

        Activity picker = App.next(click(planner, R.id.btnDa));
        // Waits until the stop map in Globals has been loaded before a stop number is typed.
        App.waitFor(() -> !Globals.getInstance().fermateHashMap.isEmpty());
        ((EditText) picker.findViewById(R.id.etNumeroFermata)).setText("1001");
        back(planner, click(picker, R.id.btnSeleziona));
        // Stop 1001 comes back as Stazione on the From button.
        assertEquals("Stazione", text(planner, R.id.btnDa));

        picker = App.next(click(planner, R.id.btnA));
        AutoCompleteTextView etIndirizzo = picker.findViewById(R.id.etIndirizzo);
        etIndirizzo.setText("vecchia");
        // The pause lets the delayed lookup run, and a single match is expected.
        typingPause();
        App.waitFor(() -> etIndirizzo.getAdapter().getCount() == 1);
        assertEquals("Piazza Vecchia, Bergamo", etIndirizzo.getAdapter().getItem(0));
        // Calls the listener directly with position 0, as choosing the suggestion would.
        etIndirizzo.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Button imposta = picker.findViewById(R.id.btnSeleziona);
        // The set button is enabled only later, so the test waits for it.
        App.waitFor(imposta::isEnabled);
        back(planner, click(picker, R.id.btnSeleziona));
        assertEquals("Piazza Vecchia, Bergamo", text(planner, R.id.btnA));

        assertTrue(planner.findViewById(R.id.btnSeleziona).isEnabled());
        Activity_MostraPercorsi routes = App.next(click(planner, R.id.btnSeleziona));
        // The search is by departure by default, so timeType is false.
        assertFalse(routes.getIntent().getBooleanExtra("timeType", true));
        ExpandableListView list = routes.findViewById(R.id.listView);
        // Three routes are expected, and settling lets the first group open before its text is
        // read.
        App.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 3);
        App.settle(100);
        assertTrue(App.texts(routes).contains("Cammina fino alla fermata Stazione"));    // first route, opened
        // Child 1 of route 0 is the ride leg, built straight from the adapter.
        View ride = list.getExpandableListAdapter().getChildView(0, 1, false, null, list);
        assertEquals("Linea 1 direzione Ospedale", text(ride, R.id.tvIstruzioni));
        assertEquals("Piazza Pontida", text(ride, R.id.tvNomeFermata));
    }

    @Test
    public void arrivalSearchBetweenStopsOfDifferentLinesFindsNoRoute() throws Exception {
        Activity_CalcolaTragitto planner = App.openMenu(1, 0);
        Activity picker = App.next(click(planner, R.id.btnDa));
        App.waitFor(() -> !Globals.getInstance().fermateHashMap.isEmpty());
        ((EditText) picker.findViewById(R.id.etNumeroFermata)).setText("1007");
        back(planner, click(picker, R.id.btnSeleziona));
        picker = App.next(click(planner, R.id.btnA));
        ((EditText) picker.findViewById(R.id.etNumeroFermata)).setText("1004");
        back(planner, click(picker, R.id.btnSeleziona));

        click(planner, R.id.btnSwap);
        assertEquals("Ospedale", text(planner, R.id.btnDa));
        assertEquals("Celadina", text(planner, R.id.btnA));
        // Switching to arrival sets timeType to true in the routes intent.
        planner.findViewById(R.id.btnPartenzaArrivo).performClick();
        Activity routes = App.next(click(planner, R.id.btnSeleziona));
        assertTrue(routes.getIntent().getBooleanExtra("timeType", false));
        // The swapped origin travels as an Address in the addressSource extra.
        assertEquals("Ospedale", ((Address) routes.getIntent().getParcelableExtra("addressSource")).getAddressLine(0));
        // No route joins these two stops, which shows as the TPL_NODATA toast.
        App.waitFor(() -> planner.getString(R.string.TPL_NODATA).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pickerReturnsScannedStopOverEarlierPoiAndRefusesUnknownNumber() throws Exception {
        Activity_CalcolaTragitto planner = App.openMenu(1, 0);
        Activity picker = App.next(click(planner, R.id.btnDa));
        App.waitFor(() -> !Globals.getInstance().fermateHashMap.isEmpty());
        Button imposta = picker.findViewById(R.id.btnSeleziona);
        ((EditText) picker.findViewById(R.id.etNumeroFermata)).setText("9999");
        assertFalse(imposta.isEnabled());

        click(picker, R.id.btnPoi);
        // POI categories load asynchronously into Globals.
        App.waitFor(() -> !Globals.getInstance().categoriaPoiArrayList.isEmpty());
        click(picker, R.id.btnCategoriaPoi);
        ListView poi = picker.findViewById(R.id.listViewPoi);
        assertEquals("Musei", text(poi.getAdapter().getView(0, null, poi), R.id.tv));
        // The first tap opens the Musei category and lists its places in the same ListView; the
        // second tap picks the first place and enables the button.
        tap(poi, 0);
        assertEquals("Museo civico", text(poi.getAdapter().getView(0, null, poi), R.id.tv));
        tap(poi, 0);
        assertTrue(imposta.isEnabled());

        // back to the address tab: a stop's QR code read by the camera
        click(picker, R.id.btnIndirizzo);
        // The scanned URL's id, 1002, fills the number field and is what the picker returns,
        // despite the earlier POI choice.
        scan(picker, "https://example.org/fermata?id=1002");
        assertEquals("1002", text(picker, R.id.etNumeroFermata));
        back(planner, click(picker, R.id.btnSeleziona));
        assertEquals("Porta Nuova", text(planner, R.id.btnDa));
    }

    @Test
    public void lineDirectionStopAndTimeGiveTheTimetable() throws Exception {
        Activity lines = App.openMenu(1, 1);
        Activity list = App.next(click(lines, R.id.btnSelezioneLinea));
        ExpandableListView routes = list.findViewById(android.R.id.list);
        App.waitFor(() -> routes.getExpandableListAdapter().getGroupCount() == 2);
        routes.expandGroup(0);
        // Flat position 1 is the first child of expanded group 0, because position 0 is the group
        // row itself.
        routes.performItemClick(new View(list), 1, 0);      // Linea 1, first direction
        assertTrue(list.findViewById(R.id.btnSeleziona).isEnabled());
        // Expanding another line clears the chosen direction.
        routes.expandGroup(1);                               // another line: choose its direction again
        assertFalse(list.findViewById(R.id.btnSeleziona).isEnabled());
        routes.expandGroup(0);
        routes.performItemClick(new View(list), 1, 0);
        back(lines, click(list, R.id.btnSeleziona));
        assertEquals("Linea 1", text(lines, R.id.tvNumeroLinea));
        assertEquals("Stazione", text(lines, R.id.tvDirezione));

        // the stop list is left during its download and the download then fails: nothing is shown
        Backend.Handler stopsRoute = App.failing("/routes/stops", 500);
        // The stop screen is built from the intent the click started, then paused, stopped and
        // destroyed while its download is still pending.
        Robolectric.buildActivity(Activity_ElencoFermate.class, shadowOf(click(lines, R.id.btnSelezioneFermata)).getNextStartedActivity())
                .setup().pause().stop().destroy();
        App.settle(1000);
        Backend.route("/routes/stops", stopsRoute);
        // A second later the latest dialog is still the progress dialog, so the closed screen put
        // up no error.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

        Activity stops = App.next(click(lines, R.id.btnSelezioneFermata));
        ListView stopList = stops.findViewById(R.id.listView);
        App.waitFor(() -> stopList.getAdapter().getCount() == 4);
        assertEquals("Ospedale", text(stopList.getAdapter().getView(0, null, stopList), R.id.tv));
        // Row 2 is Porta Nuova.
        tap(stopList, 2);
        back(lines, click(stops, R.id.btnSeleziona));
        assertEquals("Porta Nuova", text(lines, R.id.tvFermataDiRiferimento));

        Activity_LineeEdOrariRisultati timetable = App.next(click(lines, R.id.btnTrova));
        // The timetable is ready once tvOra2 has text.
        App.waitFor(() -> text(timetable, R.id.tvOra2).length() > 0);
        assertEquals("LINEA 1", text(timetable, R.id.tvTitolo));
        ListView trip = timetable.findViewById(R.id.listView);
        assertEquals(4, trip.getAdapter().getCount());
        // The trip has four stops, and the last is Stazione, the chosen direction.
        assertEquals("Stazione", text(trip.getAdapter().getView(3, null, trip), R.id.tvNome));
        String next = text(timetable, R.id.tvOra3);
        // btnDx moves one run later, so the old third time becomes the second.
        click(timetable, R.id.btnDx);
        assertEquals(next, text(timetable, R.id.tvOra2));

        // a date the published timetable does not reach: the server's message, and the screen closes
        click(lines, R.id.btnOra);
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar now = Calendar.getInstance();
        // The same day one year ahead.
        datePicker.updateDate(now.get(Calendar.YEAR) + 1, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time dialog follows the date dialog once the looper has settled.
        App.settle(50);
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(10, 0);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.settle(50);
        Activity refused = App.next(click(lines, R.id.btnTrova));
        // The refused timetable screen closes itself, and the server's message appears in a toast.
        App.waitFor(refused::isFinishing);
        assertEquals("Orari non disponibili per la data richiesta", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void departuresAtAStopByNameByNumberAndRefusalOfUnknownNumber() throws Exception {
        Activity stop = App.openMenu(1, 2);
        AutoCompleteTextView name = stop.findViewById(R.id.etNomeFermata);
        name.setText("port");
        typingPause();
        // Typing port gives one match.
        App.waitFor(() -> name.getAdapter().getCount() == 1);
        name.setText("porta");                               // narrowed among the names already found
        typingPause();
        // After the narrowed text the count stays at one.
        App.settle(300);
        assertEquals(1, name.getAdapter().getCount());
        name.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Activity_OrariFermataRisultati departures = App.next(click(stop, R.id.btnSeleziona));
        ListView list = departures.findViewById(R.id.listView);
        // Ten departures are listed.
        App.waitFor(() -> list.getAdapter().getCount() == 10);
        assertEquals("Porta Nuova", text(departures, R.id.tvNomeFermata));

        ((EditText) stop.findViewById(R.id.etNumeroFermata)).setText("1002");
        // The same stop looked up by number, 1002, shows the same name.
        Activity_OrariFermataRisultati byNumber = App.next(click(stop, R.id.btnSeleziona));
        ListView numberList = byNumber.findViewById(R.id.listView);
        App.waitFor(() -> numberList.getAdapter() != null && numberList.getAdapter().getCount() > 0);
        assertEquals("Porta Nuova", text(byNumber, R.id.tvNomeFermata));

        ((EditText) stop.findViewById(R.id.etNumeroFermata)).setText("9999");
        Activity refused = App.next(click(stop, R.id.btnSeleziona));
        // An unknown number opens the results screen, which then closes with a not-found toast.
        App.waitFor(refused::isFinishing);
        assertEquals("Fermata 9999 inesistente", ShadowToast.getTextOfLatestToast());

        // tab 0 of the transport bar: the journey planner
        ((ViewGroup) stop.findViewById(R.id.llMenu)).getChildAt(0).findViewById(R.id.btn).performClick();
        // Only the started intent is checked, not the new screen.
        assertEquals(Activity_CalcolaTragitto.class.getName(), shadowOf(stop).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void planJourneyFromCurrentPositionOnceTheLocationIsAllowed() throws Exception {
        Activity main = App.launch();
        // Location is granted with coordinates before the planner is opened from this same main
        // screen.
        App.allowLocation(main, 45.6905, 9.6748);            // by Stazione
        Activity_CalcolaTragitto planner = App.openMenu(main, 1, 0);
        // With a position known, From starts as the current position.
        assertEquals("Posizione attuale", text(planner, R.id.btnDa));
        Activity picker = App.next(click(planner, R.id.btnA));
        ((EditText) picker.findViewById(R.id.etNumeroFermata)).setText("1003");
        back(planner, click(picker, R.id.btnSeleziona));
        Activity_MostraPercorsi routes = App.next(click(planner, R.id.btnSeleziona));
        ExpandableListView list = routes.findViewById(R.id.listView);
        App.waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 0);
        App.settle(100);
        // The route begins by walking to Stazione, the stop near the given coordinates.
        assertTrue(App.texts(routes).contains("Cammina fino alla fermata Stazione"));
    }

    @Test
    public void scannedStopStraightAfterTheStartLeadsToItsDeparturesAndUnknownIsRefused() throws Exception {
        // The map is emptied so that the stop screen has to download the stops itself, and the
        // scan follows right after that load.
        Globals.getInstance().fermateHashMap.clear();
        Activity stop = App.openMenu(1, 2);
        App.waitFor(() -> !Globals.getInstance().fermateHashMap.isEmpty());
        scan(stop, "https://example.org/fermata?id=1006");
        Activity_OrariFermataRisultati departures = App.next(click(stop, R.id.btnSeleziona));
        App.waitFor(() -> "Malpensata".equals(text(departures, R.id.tvNomeFermata)));

        scan(stop, "https://example.org/fermata?id=9999");
        // An unknown scanned id gives a toast, leaves the number empty and keeps the button
        // disabled.
        assertEquals(stop.getString(R.string.PLACE_ID_FERMATA_SCONOSCIUTO), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(stop, R.id.etNumeroFermata));
        assertFalse(stop.findViewById(R.id.btnSeleziona).isEnabled());
    }

    /** Opens the camera with the screen's scan button and feeds it a preview frame holding a QR code. */
    static void scan(Activity screen, String contents) throws Exception {
        // A back-facing camera with id 0 is registered so that the screen finds one to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        click(screen, R.id.btnScan);
        // The screen's camera is read from its mCamera field, to learn the preview size and to
        // drive its callback.
        Camera camera = ReflectionHelpers.getField(screen, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR code is encoded into a matrix as large as the preview.
        BitMatrix qr = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 holds width × height grey bytes followed by half as many colour bytes; a 640 × 480
        // preview gives 307200 + 153600 = 460800. Only the grey plane is written, with dark
        // modules as 0 and light ones as 255, and the colour bytes stay 0.
        byte[] frame = new byte[size.width * size.height * 3 / 2];      // NV21: the grey plane first
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++) frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
        // The shadow hands the frame to the preview callback the screen registered.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** The screens look a name up once typing has paused for 500 ms (of the main looper's clock). */
    static void typingPause() {
        // 600 ms of looper time goes past the 500 ms pause, so the pending lookup runs.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    static Activity click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        // 50 ms of settling after each click lets posted work and quick answers land before the
        // next step.
        App.settle(50);
        return activity;
    }

    static void tap(ListView list, int position) {
        // A real row view from the adapter goes to the listener; unlike the tourism helper, no
        // next screen is fetched.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The picked screen's result back to the screen that asked for it, then that screen resumes. */
    static void back(Activity caller, Activity picked) {
        // Requires the picker to have finished before its result is handed over.
        assertTrue(picked.isFinishing());
        shadowOf(caller).receiveResult(picked.getIntent(), shadowOf(picked).getResultCode(), shadowOf(picked).getResultIntent());
        // The result is delivered before the resume, as Android does when a screen returns.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(caller);
    }
}
