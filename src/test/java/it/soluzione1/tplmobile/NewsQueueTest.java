/*
 * Robolectric tests for the queue-ticket screens and the news screens, driven through the app's
 * own menus and controls. The queue tests share prendiTicket, which opens the queue list, picks
 * the first queue, takes a ticket and waits for the ticket screen to show its message. The state
 * those screens keep in the default SharedPreferences (ticket number, ticket id, today's date,
 * today's cancellation count) is both seeded and asserted. Every ticket screen a test opens is
 * closed with esci, which presses Back so the screen's timers stop. The news tests check the
 * WebView URLs of the featured, last-minute and detail pages.
 */
package it.soluzione1.tplmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;

import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile.g_news.Activity_DettaglioNews;
import it.soluzione1.tplmobile.g_news.Activity_NewsInEvidenza;
import it.soluzione1.tplmobile.g_news.Activity_NewsUltimoMinuto;
import it.soluzione1.tplmobile.h_accodami.Activity_Accodami_Coda;
import it.soluzione1.tplmobile.h_accodami.Activity_Accodami_IMieiTicket;
import stubs.CoreApi;
import stubs.QueueApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsQueueTest {

    /**
     * The app's default SharedPreferences, where the queue screens store "numero", "idTicket",
     * "today", "todayDelete" and "dataIlTuoTurno".
     */
    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Home row "Prendi il numero", then the queue "Biglietteria": the ticket screen, and the people waiting before. */
    Activity_Accodami_IMieiTicket prendiTicket(int[] inAttesa) throws Exception {
        Activity_Accodami_Coda coda = App.openMenu(0, 2);
        ListView lvCoda = coda.findViewById(R.id.lvCoda);
        // The queue list is filled from the server after the screen opens, so the test waits for a
        // first row.
        App.waitFor(() -> lvCoda.getAdapter().getCount() > 0);
        String riga = (String) lvCoda.getAdapter().getItem(0);
        assertTrue(riga, riga.startsWith("Biglietteria;1$"));
        // The row text splits on "$", and the part after the first "$" must be a bare integer, for
        // example "Biglietteria;1$4" gives 4 people waiting; anything else makes parseInt throw.
        inAttesa[0] = Integer.parseInt(riga.split("\\$")[1]);
        lvCoda.performItemClick(lvCoda.getAdapter().getView(0, null, lvCoda), 0, 0);
        // The click starts the ticket screen asynchronously, so App.next is called only once an
        // intent is queued.
        App.waitFor(() -> shadowOf(coda).peekNextStartedActivity() != null);
        Activity_Accodami_IMieiTicket ticket = App.next(coda);
        TextView tvMsg = ticket.findViewById(R.id.tvMsg);
        // tvMsg stays empty until the ticket answer arrives, so a non-empty text marks the screen
        // as ready.
        App.waitFor(() -> tvMsg.getText().length() > 0);
        return ticket;
    }

    /** Back stops the ticket screen's timers (20 s poll, 5 min clear) so they outlive no test. */
    void esci(Activity ticket) {
        ticket.findViewById(R.id.btnBack).performClick();
    }

    @Test
    public void takingATicketShowsPeopleAheadThenYourTurn() throws Exception {
        int[] inAttesa = new int[1];
        Activity_Accodami_IMieiTicket ticket = prendiTicket(inAttesa);
        // The number of the ticket just taken is read from preferences, and the screen must show
        // it next to the queue name.
        String numero = prefs().getString("numero", "");
        assertTrue(numero.startsWith("B"));
        assertTrue(App.texts(ticket).containsAll(java.util.Arrays.asList("Biglietteria", numero)));
        assertEquals(inAttesa[0] + " persone davanti a te", ((TextView) ticket.findViewById(R.id.tvMsg)).getText().toString());

        // tab 2 books in the browser
        ((ViewGroup) ticket.findViewById(R.id.llMenu)).getChildAt(2).findViewById(R.id.btn).performClick();
        // Tab 2 leaves the app: it starts an intent whose data is the network_uri_accodami_prenota
        // string.
        assertEquals(ticket.getString(R.string.network_uri_accodami_prenota), shadowOf(ticket).getNextStartedActivity().getDataString());

        // The loop runs inAttesa+1 times, one call for each person ahead plus one for the user's
        // own number: with 3 ahead it calls 4 times.
        for (int i = 0; i <= inAttesa[0]; i++) QueueApi.chiama(1);
        // tab 1 reloads the screen
        ((ViewGroup) ticket.findViewById(R.id.llMenu)).getChildAt(1).findViewById(R.id.btn).performClick();
        // Tab 1 starts a new ticket screen; the old one is closed right after, so only one polls.
        Activity_Accodami_IMieiTicket turno = App.next(ticket);
        esci(ticket);
        // The overlay shows once the user's number has been called; the test waits because it
        // appears after a poll.
        App.waitFor(() -> turno.findViewById(R.id.overlay).getVisibility() == View.VISIBLE);
        assertEquals(numero, ((TextView) turno.findViewById(R.id.tvID_iltuoturno)).getText().toString());
        // Reaching the turn stores a timestamp string of exactly 14 characters.
        assertTrue(prefs().getString("dataIlTuoTurno", "").length() == 14);
        esci(turno);
    }

    @Test
    public void cancellingUsesOneOfTheDaysCancellationsOnlyWhenConfirmed() throws Exception {
        Activity_Accodami_IMieiTicket ticket = prendiTicket(new int[1]);
        ticket.findViewById(R.id.btnAnnulla).performClick();
        // The negative button dismisses without cancelling, so today's count is written as "0".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work the click posted before the preferences are read.
        ShadowLooper.idleMainLooper();
        assertEquals("0", prefs().getString("todayDelete", null));

        ticket.findViewById(R.id.btnAnnulla).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A confirmed cancellation raises the count to "1", empties the ticket id and returns to
        // the queue list.
        assertEquals("1", prefs().getString("todayDelete", null));
        assertEquals("", prefs().getString("idTicket", null));
        assertEquals(Activity_Accodami_Coda.class.getName(), shadowOf(ticket).getNextStartedActivity().getComponent().getClassName());
        esci(ticket);
    }

    @Test
    public void theFourthCancellationOfADayIsRefused() throws Exception {
        String oggi = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // Three cancellations are already recorded for today's date, in the yyyyMMdd form the
        // screen compares.
        prefs().edit().putString("today", oggi).putString("todayDelete", "3").commit();
        Activity_Accodami_IMieiTicket ticket = prendiTicket(new int[1]);
        ticket.findViewById(R.id.btnAnnulla).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // At the limit, the alert carries the maximum-reached message instead of asking for
        // confirmation.
        assertEquals(ticket.getString(R.string.MENU_ACCODAMI_CANCELLA_MAX), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Acknowledging that alert keeps the ticket: its id stays in preferences.
        assertTrue(prefs().getString("idTicket", "").length() > 0);

        // a new day starts a new count
        prefs().edit().putString("today", "20000101").commit();
        ((ViewGroup) ticket.findViewById(R.id.llMenu)).getChildAt(1).findViewById(R.id.btn).performClick();
        // The new screen compares the stored date with today; "20000101" differs, so the count
        // restarts at "0" and a cancellation asks for confirmation again.
        Activity_Accodami_IMieiTicket domani = App.next(ticket);
        esci(ticket);
        assertEquals("0", prefs().getString("todayDelete", null));
        domani.findViewById(R.id.btnAnnulla).performClick();
        assertEquals(domani.getString(R.string.MENU_ACCODAMI_CONFERMA_CANCELLA), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        esci(domani);
    }

    @Test
    public void featuredAndLastMinuteNewsPagesWithTheirTabStrip() throws Exception {
        Activity_NewsInEvidenza evidenza = App.openMenu(6, 0);
        WebView webView = evidenza.findViewById(R.id.webView);
        // The featured page is loaded into the WebView by URL, and the shadow records it without
        // any network access.
        assertEquals("http://localhost:8089/sito/news/in_evidenza", shadowOf(webView).getLastLoadedUrl());
        assertTrue(App.texts(evidenza).containsAll(java.util.Arrays.asList("NEWS", "News in evidenza", "News ultimo minuto")));

        ((ViewGroup) evidenza.findViewById(R.id.llMenu)).getChildAt(1).findViewById(R.id.btn).performClick();
        Activity_NewsUltimoMinuto ultimoMinuto = App.next(evidenza);
        assertEquals("http://localhost:8089/sito/news/ultimo_minuto", shadowOf((WebView) ultimoMinuto.findViewById(R.id.webView)).getLastLoadedUrl());
        // Opening the second tab records index 1 in Globals as the selected sub-menu entry.
        assertEquals(1, Globals.getInstance().selectedVoceSottoMenuIndex);
    }

    @Test
    public void newsDetailOpensFromTheHomeNewsRow() throws Exception {
        Activity main = App.launch();
        // The splash intent from launch is cleared, so App.next(main) below receives the news
        // detail and not the splash.
        shadowOf(main).clearNextStartedActivities();
        App.tapTop(main, 0);
        RecyclerView list = main.findViewById(R.id.list);
        // The row is ready only once its title text is bound, because the news arrives after the
        // tap.
        App.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null
                && ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtNewsTitolo)).getText().length() > 0);
        String titolo = CoreApi.news.get(0).getString("titolo");
        View riga = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(titolo, ((TextView) riga.findViewById(R.id.txtNewsTitolo)).getText().toString());
        riga.findViewById(R.id.txtNewsTitolo).performClick();

        Activity_DettaglioNews dettaglio = App.next(main);
        assertTrue(App.texts(dettaglio).contains(titolo));
        // The detail page's URL ends with the news item's numeric id from the same first element.
        assertEquals("http://localhost:8089/sito/news/" + CoreApi.news.get(0).getInt("id"),
                shadowOf((WebView) dettaglio.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
