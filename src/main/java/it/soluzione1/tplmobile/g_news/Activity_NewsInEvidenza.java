/*
 * Shows the "news in evidence" page in a WebView, under a header and a horizontal row of sub-menu
 * tabs built from the news entry in Globals. When the shared menu list is missing or empty, it
 * opens Activity_Main instead and finishes. Otherwise it marks news entry 6 and sub-item 0 as
 * selected, colours the header and status bar, builds the tabs and loads the page behind an
 * indeterminate progress dialog. The newsClicked flag links the WebView client and the Back
 * handling: a link the user taps sets it, and then Back (on-screen or hardware) reloads the list
 * URL instead of returning to Activity_Main. After each window focus change, selezionaElementoMenu
 * marks the current tab and scrolls it into view.
 */
package it.soluzione1.tplmobile.g_news;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.soluzione1.tplmobile.Activity_Main;
import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;

public class Activity_NewsInEvidenza extends AppCompatActivity {
    TextView tvTitolo;

    Button btnBack;

    TextView tvFreccia;

    HorizontalScrollView horizontalScrollView;

    WebView webView;
    /**
     * Kept as a field so both Back paths can reload exactly the starting page.
     */
    String urlWebView;
    /**
     * True once the user has followed a link inside the page; it decides whether Back reloads the
     * list or leaves the screen.
     */
    boolean newsClicked;

    /**
     * Each page load replaces this reference with a newly shown dialog. A finished page, an SSL
     * error or onDestroy dismisses it.
     */
    ProgressDialog updateProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no menu data there is nothing to index, so it returns to the main screen without
        // setting a content view; the fields below stay null on this path.
        if (Globals.getInstance().voceMenuArrayList == null || Globals.getInstance().voceMenuArrayList.size() == 0) {
            // resetto lo stato dell'app
            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();
        } else {
            // The get() calls with this index need voceMenuArrayList to hold at least seven
            // entries, although the guard above only checks that it is non-empty.
            Globals.getInstance().selectedVoceMenuIndex = 6; // news
            Globals.getInstance().selectedVoceSottoMenuIndex = 0; // news in evidenza

            ActionBar actionBar;
            actionBar = this.getSupportActionBar();
            if (actionBar != null) actionBar.hide();

            setContentView(R.layout.activity_news_in_evidenza);
            updateProgressDialog = new ProgressDialog(getApplicationContext());
            if (updateProgressDialog.isShowing()) {
                updateProgressDialog.dismiss();
            }
            // The fourth argument makes the dialog an indeterminate spinner with the please-wait
            // title and an empty message.
            updateProgressDialog = ProgressDialog.show(this, getString(R.string.lbl_please_wait), "", true);

            VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);
            RelativeLayout rFisso = findViewById(R.id.rFisso);
            if (rFisso != null) rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));

            // setStatusBarColor exists only from API 21, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
            // must be set for the window to paint the status bar in that colour.
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
            }

            urlWebView = getString(R.string.Link_Page_URL) + getString(R.string.network_uri_news_in_evidenza);
            newsClicked = false;

            tvTitolo = findViewById(R.id.tvTitolo);
            tvFreccia = findViewById(R.id.tvFreccia);
            tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
            tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
            tvTitolo.setText(voceMenu.titolo.toUpperCase());

            btnBack = findViewById(R.id.btnBack);
            // Same logic as the hardware Back key in onKeyDown, so both controls behave alike.
            if (btnBack != null) btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!newsClicked) {
                        Intent intent = new Intent(Activity_NewsInEvidenza.this, Activity_Main.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // The old dialog is dismissed before its reference is overwritten;
                        // otherwise it would remain on screen with nothing left to close it.
                        if (updateProgressDialog.isShowing()) {
                            updateProgressDialog.dismiss();
                        }
                        updateProgressDialog = ProgressDialog.show(Activity_NewsInEvidenza.this, getString(R.string.lbl_please_wait), "", true);
                        webView.loadUrl(urlWebView);

                        newsClicked = false;
                    }
                }
            });

            horizontalScrollView = findViewById(R.id.horizontalScrollView);
            if (horizontalScrollView != null) horizontalScrollView.setHorizontalScrollBarEnabled(false);

            // Only builds the tabs; marking the selected one waits for onWindowFocusChanged, when
            // the tabs have been laid out and have real positions and widths.
            setupHorizontalScrollView();

            webView = findViewById(R.id.webView);
            // JavaScript is switched on for the loaded page.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // A navigation started from a link the user touched sets the flag that
                    // changes Back behaviour.
                    if (view.getHitTestResult().getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                        newsClicked = true;
                    }
                    // Returning false lets the WebView load the URL itself instead of handing it
                    // to another app.
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Runs after every finished page, including pages opened from links, and
                    // closes the dialog from the latest load.
                    if (updateProgressDialog.isShowing()) {
                        updateProgressDialog.dismiss();
                    }
                }

                @Override
                public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                    // The base WebViewClient implementation cancels the load; the alert that
                    // follows only tells the user about the certificate problem.
                    super.onReceivedSslError(view, handler, error);
                    if (updateProgressDialog.isShowing()) {
                        updateProgressDialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_NewsInEvidenza.this);
                    builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    WebView.HitTestResult hr = ((WebView) v).getHitTestResult();
                    System.out.print("\ngetExtra = " + hr.getExtra() + "\t\t Type=" + hr.getType() + "\n");
                    // Returning false leaves the touch to the WebView, so scrolling and link taps
                    // still work; the listener only prints the hit-test result.
                    return false;
                }
            });
            webView.loadUrl(urlWebView);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back is always consumed here (result becomes true), whichever branch runs; other keys
        // fall through to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!newsClicked) {
                Intent intent = new Intent(this, Activity_Main.class);
                startActivity(intent);
                finish();
            } else {
                if (updateProgressDialog.isShowing()) {
                    updateProgressDialog.dismiss();
                }
                updateProgressDialog = ProgressDialog.show(this, getString(R.string.lbl_please_wait), "", true);
                webView.loadUrl(urlWebView);

                newsClicked = false;
            }
            result = true;
        }
        return result || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, gained or lost, so the highlight and scroll are reapplied
        // each time.
        selezionaElementoMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The null check covers the early path in onCreate, where no dialog is ever created.
        if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
            updateProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Creates one tab per child of the selected menu entry and stores each tab's position in its
     * view tag. Every tab gets weight 1 with wrap-content width, so spare width in the row is
     * shared among the tabs.
     */
    void setupHorizontalScrollView() {
        LinearLayout llMenu = findViewById(R.id.llMenu);

        // Remove all views before adding
        if (llMenu != null) {
            llMenu.removeAllViews();
        }

        LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        VoceMenu voceMenu1 = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);
        for (int indice = 0; indice < voceMenu1.array.size(); indice++) {
            VoceMenu voceMenu2 = voceMenu1.array.get(indice);

            // Inflate the View from a predefined XML layout
            View view = mInflater.inflate(R.layout.tab_menu_oriz, llMenu, false);
            view.setTag(indice);

            Button btn = view.findViewById(R.id.btn);
            if (btn != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1.0f;
                view.setLayoutParams(params);

                // Clearing the transformation method shows titles in their own case instead of the
                // button's default text transformation.
                btn.setTransformationMethod(null);
                // The logged-in title is used only when the user is logged in and that title is
                // non-empty; otherwise the normal title is shown.
                if (Globals.getInstance().loggedIn && voceMenu2.titoloLoggedIn.length() > 0) {
                    btn.setText(voceMenu2.titoloLoggedIn);
                } else {
                    btn.setText(voceMenu2.titolo);
                }

                btn.setTypeface(Globals.getInstance().RobotoLight);
                btn.setTextColor(Color.WHITE);
                btn.setTextSize(14);

                final int finalIndice = indice;
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only positions 0 and 1 navigate; a tap on any other tab does nothing.
                        // Position 0 restarts this same activity with no transition animation,
                        // which reloads the page.
                        if (finalIndice == 0) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_NewsInEvidenza.class);
                            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started
                            // from the application context rather than from an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        } else if (finalIndice == 1) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_NewsUltimoMinuto.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                    }
                });
            }

            // Add the view to the parent layout
            if (llMenu != null) {
                llMenu.addView(view);
            }
        }
    }

    void selezionaElementoMenu() {
        final int[] indiceSelezionato = {Globals.getInstance().selectedVoceSottoMenuIndex};

        WindowManager wm = (WindowManager) this.getApplicationContext().getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        LinearLayout llMenu = findViewById(R.id.llMenu);
        // First hides the marker on every tab. The cast expects the root of each tab layout to be
        // a RelativeLayout.
        for (int i = 0; i < llMenu.getChildCount(); i++) {
            View v = llMenu.getChildAt(i);

            ImageView iv = ((RelativeLayout) v).findViewById(R.id.iv);
            if (iv != null) iv.setVisibility(View.INVISIBLE);
        }
        // An index past the last tab leaves every marker hidden and skips scrolling.
        if (indiceSelezionato[0] < llMenu.getChildCount()) {
            View v = llMenu.getChildAt(indiceSelezionato[0]);

            ImageView iv = ((RelativeLayout) llMenu.getChildAt(indiceSelezionato[0])).findViewById(R.id.iv);
            if (iv != null) iv.setVisibility(View.VISIBLE);

            final int x_view = (int) v.getX();
            final int w_view = v.getWidth();
            final int x_scroll;
            // Example with screen width 1080: a tab at x=900 with width 300 ends at 1200, past the
            // screen. If it is not the last tab, x_scroll = 900 + 150 - 540 = 510, which centres
            // it; the last tab uses 1200 and relies on scrollTo clamping to the end. A tab that
            // fits on screen uses 0.
            if (x_view + w_view <= size.x) {
                x_scroll = 0;
            } else {
                if (indiceSelezionato[0] == llMenu.getChildCount() - 1) {
                    x_scroll = x_view + w_view;
                } else {
                    x_scroll = x_view + w_view / 2 - size.x / 2;
                }
            }
            // Posting defers the scroll until after pending layout passes. It first resets to the
            // start, then moves to the computed offset.
            horizontalScrollView.post(new Runnable() {
                @Override
                public void run() {
                    horizontalScrollView.scrollTo(0, horizontalScrollView.getBottom());
                    horizontalScrollView.scrollTo(x_scroll, horizontalScrollView.getBottom());
                }
            });
        }
    }
}
