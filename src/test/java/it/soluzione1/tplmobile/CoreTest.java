/*
 * Robolectric tests that drive the app's start-up, home menu, home news row and info screen
 * through real activities and views, plus direct checks of the Utils JSON, date and currency
 * helpers and of EncryptionHelper. The UI tests all start from App.launch and wait with
 * App.waitFor for work that finishes after the call returns. The news test changes the static
 * CoreApi.news list, which every test in the process shares, and restores it in a finally block.
 */
package it.soluzione1.tplmobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;

import it.soluzione1.tplmobile._utils.EncryptionHelper;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;
import stubs.CoreApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void startShowsSplashOnceThenTheMenu() throws Exception {
        Activity main = App.launch();
        // getNextStartedActivity removes the intent from the shadow's queue, so a later read sees
        // only what was started after this point.
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_SplashDinamica.class.getName(), splash.getComponent().getClassName());
        ImageView tile = Robolectric.buildActivity(Activity_SplashDinamica.class, splash).setup().get().findViewById(R.id.iv1);
        // Sampling one pixel of the tile's bitmap and requiring it to differ from colorPrimary
        // checks that the tile is drawn with content and is not blank in the theme colour.
        assertNotEquals(main.getColor(R.color.colorPrimary), ((BitmapDrawable) tile.getDrawable()).getBitmap().getPixel(16, 16));   // shows on the background
        assertTrue(App.texts(main).containsAll(Arrays.asList("Home", "Trasporti", "Parcheggi", "Account", "Info")));
        // The service map must be filled as a side effect of launching the main activity.
        assertFalse(Globals.getInstance().servizioMap.isEmpty());

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);     // no request started either
        // Intents left over from the first launch are dropped here, so assertNull below judges
        // only what the second activity starts.
        shadowOf(main).clearNextStartedActivities();
        Activity again = Robolectric.buildActivity(Activity_Main.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void menuTapShowsTheEntrysSubList() throws Exception {
        Activity main = App.launch();
        App.tapTop(main, 1);
        RecyclerView list = main.findViewById(R.id.list);
        // The list is filled after the tap returns, so the test polls until an adapter is attached
        // and at least one row is laid out before counting.
        App.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        assertEquals(6, list.getAdapter().getItemCount());
        assertTrue(App.texts(list).containsAll(Arrays.asList("Calcola percorso", "Linee e orari")));
        // The list height is stored in Globals once the list has been measured, and other code
        // reads it from there.
        assertTrue(Globals.getInstance().listViewHeight > 0);
    }

    @Test
    public void newsRowShowsTheServersItemElseTheMap() throws Exception {
        // CoreApi.news is static and shared by every test, so a copy is kept and written back in
        // finally even when an assertion fails.
        List<JSONObject> saved = new ArrayList<>(CoreApi.news);
        try {
            View row = homeMapRow();
            assertEquals(View.VISIBLE, row.findViewById(R.id.rNews).getVisibility());
            assertTrue(App.texts(row).contains("Nuovi orari estivi"));

            // With no news from the server, the same home row must switch to the map pane and hide
            // the news pane.
            CoreApi.news.clear();
            row = homeMapRow();
            assertEquals(View.VISIBLE, row.findViewById(R.id.rMappa).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.rNews).getVisibility());
        } finally {
            CoreApi.news.clear();
            CoreApi.news.addAll(saved);
        }
    }

    /**
     * Each call launches a fresh main activity, so the second call in the test rebuilds the row
     * from the news list as it is at that moment.
     */
    View homeMapRow() throws Exception {
        Activity main = App.launch();
        App.tapTop(main, 0);
        RecyclerView list = main.findViewById(R.id.list);
        App.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // The row is returned only once one of its two panes is visible, so the caller asserts on
        // the settled state rather than the row as first bound.
        App.waitFor(() -> row.findViewById(R.id.rNews).getVisibility() == View.VISIBLE
                || row.findViewById(R.id.rMappa).getVisibility() == View.VISIBLE);
        return row;
    }

    @Test
    public void infoShowsVersionAndItsDialogs() throws Exception {
        Activity main = App.launch();
        App.tapTop(main, 8);
        assertTrue(App.texts(main).contains("Versione 1.0"));
        pageHeadedAsItsButton(main, R.id.btnDisclaimer);
        pageHeadedAsItsButton(main, R.id.btnTeC);
    }

    /** The button's dialog loads a page headed with the button's label; its close button closes it. */
    static void pageHeadedAsItsButton(Activity main, int id) throws Exception {
        Button button = main.findViewById(id);
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The URL comes from the WebView shadow, which records the last load without rendering
        // anything.
        String url = shadowOf((WebView) dialog.findViewById(R.id.web_disclaimer)).getLastLoadedUrl();
        String asset = "file:///android_asset/";
        InputStream page = url.startsWith(asset) ? main.getAssets().open(url.substring(asset.length())) : new URL(url).openStream();
        // The "\\A" delimiter makes Scanner return the whole stream as one token, so the heading
        // check runs over the full page.
        assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("<h3>" + button.getText() + "</h3>"));
        dialog.findViewById(R.id.btn_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void utilsJsonRules() throws Exception {
        // The fixture covers a string, a number, an explicit JSON null, a nested object and a
        // number beyond the int range.
        JSONObject jo = new JSONObject("{\"s\":\"a\",\"n\":3,\"nul\":null,\"o\":{\"v\":7},\"big\":1765000000000}");
        // The default's type picks the getField overload: a String default returns the number 3 as
        // "3".
        assertEquals("3", Utils.getField(jo, "n", ""));
        assertEquals("x", Utils.getField(jo, "nul", "x"));
        assertEquals("x", Utils.getField((JSONObject) null, "s", "x"));
        assertEquals(-1, Utils.getField(jo, "missing", -1));
        // JSON_OBJECT_NULL as the default lets lookups chain without null checks; when the key is
        // missing, the inner lookup falls back to 0.
        assertEquals(7, Utils.getField(Utils.getField(jo, "o", Utils.JSON_OBJECT_NULL), "v", 0));
        assertEquals(0, Utils.getField(Utils.getField(jo, "missing", Utils.JSON_OBJECT_NULL), "v", 0));
        // 1765000000000 exceeds Integer.MAX_VALUE (2147483647), so only the long overload can
        // return it whole.
        assertEquals(1765000000000L, Utils.getField(jo, "big", 0L));
        assertTrue(Utils.existFieldInJson(jo, "s"));
        // A key whose value is JSON null counts as absent.
        assertFalse(Utils.existFieldInJson(jo, "nul"));
        assertFalse(Utils.existFieldInJson(null, "s"));
        assertEquals("http://localhost:8089/news", Utils.composeRestUri("http", "localhost", "8089", "/news"));
    }

    @Test
    public void utilsDateRules() throws Exception {
        // The web-service form is yyyyMMddHHmmss: "20240315143000" parses to 15 March 2024 14:30
        // and formats as "15/03/2024 14:30".
        assertEquals("15/03/2024 14:30", Utils.formatDateTime(Utils.parseWsDateTime("20240315143000")));
        assertEquals("05/03/1990", Utils.fromDBStringDateToUserStringDate("1990-03-05"));
        Calendar calendar = Calendar.getInstance();
        // Seconds since midnight are set on the calendar: 8*3600+5*60 = 29100 s, which formats as
        // "08:05".
        Utils.parseTime(calendar, 8 * 3600 + 5 * 60);
        assertEquals("08:05", Utils.formatTime(calendar));
        // Italian formatting: comma as decimal separator and the euro sign after the amount.
        assertEquals("1,50 €", Utils.formatCurrency(1.5));
    }

    @Test
    public void encryptionRoundTrips() throws Exception {
        // The key is the first 16 characters of the SHA-1 of the timestamp's decimal string, the
        // same derivation ParkingTest.login uses for its request body.
        String key = Utils.SHA1("" + 1700000000000L).substring(0, 16);
        String secret = EncryptionHelper.aes64BaseStringEncrypt("mario.rossi@example.com", key);
        assertFalse(secret.contains("mario"));
        assertEquals("mario.rossi@example.com", EncryptionHelper.aes64BaseStringDecrypt(secret, key));
        // Decrypting with a different key yields null rather than throwing.
        assertNull(EncryptionHelper.aes64BaseStringDecrypt(secret, "0123456789abcdef"));
    }
}
