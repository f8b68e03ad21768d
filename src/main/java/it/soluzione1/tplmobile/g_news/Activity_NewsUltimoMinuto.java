/*
 * Shows a news list page in a WebView under a coloured header with horizontal sub-menu tabs, or
 * hands over to Activity_Main when the global menu list is empty. onCreate fixes the global menu
 * and sub-menu indices and colours the header and status bar from that menu entry. It then builds
 * one tab per child entry and loads a URL made from two string resources. The newsClicked flag is
 * set when the user follows a link inside the page, and it decides whether back (button or key)
 * leaves for Activity_Main or reloads the list. A progress dialog covers each load until the page
 * finishes or an SSL error cancels it. Each window focus change marks the selected tab and scrolls
 * it into view.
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

public class Activity_NewsUltimoMinuto extends AppCompatActivity {

    /**
     * Replaced by a new dialog each time a load starts; dismissed in onPageFinished,
     * onReceivedSslError and onDestroy.
     */
    ProgressDialog updateProgressDialog;

    TextView tvTitolo, tvFreccia;
    Button btnBack;
    HorizontalScrollView horizontalScrollView;
    WebView webView;

    /**
     * The list page address that back reloads once newsClicked is true.
     */
    String urlWebView;
    boolean newsClicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without menu data the lookups below by index would fail, so control passes to
        // Activity_Main and the rest of the setup is skipped.
        if (Globals.getInstance().voceMenuArrayList == null || Globals.getInstance().voceMenuArrayList.size() == 0) {
            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();
        } else {
            // Entry 6 supplies the colour, title and tabs below, so the list needs at least seven
            // entries or get(6) throws. Sub-menu 1 is this page's tab, the same index the tab
            // handler uses to open this activity.
            Globals.getInstance().selectedVoceMenuIndex = 6;
            Globals.getInstance().selectedVoceSottoMenuIndex = 1;

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            setContentView(R.layout.activity_news_ultimo_minuto);

            updateProgressDialog = new ProgressDialog(getApplicationContext());
            if (updateProgressDialog.isShowing())
                updateProgressDialog.dismiss();
            // ProgressDialog.show creates and displays an indeterminate dialog bound to this
            // activity, which stays up until the first page finishes.
            updateProgressDialog = ProgressDialog.show(Activity_NewsUltimoMinuto.this, getString(R.string.lbl_please_wait), "", true);

            VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

            RelativeLayout rFisso = (RelativeLayout) findViewById(R.id.rFisso);
            // bgColor must be a string Color.parseColor accepts, such as "#RRGGBB"; otherwise it
            // throws IllegalArgumentException.
            if (rFisso != null)
                rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));


            // setStatusBarColor exists only from API 21, and it needs
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS for the window to paint the bar.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
            }


            // Base link followed by the news path, joined with no separator added.
            urlWebView = this.getString(R.string.Link_Page_URL) + this.getString(R.string.network_uri_news_ultimo_minuto);
            newsClicked = false;

            tvTitolo = (TextView) findViewById(R.id.tvTitolo);
            tvFreccia = (TextView) findViewById(R.id.tvFreccia);
            // Neither view is checked for null, so the layout must contain both.
            tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
            tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
            tvTitolo.setText(voceMenu.titolo.toUpperCase());

            btnBack = (Button) findViewById(R.id.btnBack);
            if (btnBack != null) {
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same logic as the back key: leave when no link was followed, otherwise
                        // show the dialog again, reload the list and clear the flag.
                        if (!newsClicked) {
                            Intent intent = new Intent(Activity_NewsUltimoMinuto.this, Activity_Main.class);
                            startActivity(intent);
                            Activity_NewsUltimoMinuto.this.finish();
                        } else {
                            if (updateProgressDialog.isShowing())
                                updateProgressDialog.dismiss();
                            updateProgressDialog = ProgressDialog.show(Activity_NewsUltimoMinuto.this, getString(R.string.lbl_please_wait), "", true);
                            webView.loadUrl(urlWebView);
                            newsClicked = false;
                        }
                    }
                });
            }


            horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
            if (horizontalScrollView != null)
                horizontalScrollView.setHorizontalScrollBarEnabled(false);

            // The tabs must exist before the first focus change, because selezionaElementoMenu
            // reads llMenu's children.
            setupHorizontalScrollView();



            webView = (WebView) findViewById(R.id.webView);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // A navigation started from an anchor the user touched counts as a followed link.
                    // It is cleared only when the list is reloaded.
                    if (view.getHitTestResult().getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE)
                        newsClicked = true;
                    // Returning false lets the WebView load the URL itself rather than handing it
                    // to another app.
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Runs for every page, including those reached through links, so it also
                    // closes the dialog shown by a reload.
                    if(updateProgressDialog.isShowing())
                        updateProgressDialog.dismiss();
                }

                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                    // cancel stops the load instead of proceeding past the certificate error; the
                    // dialog that follows only informs the user, and its button merely closes it.
                    handler.cancel();
                    if (updateProgressDialog.isShowing())
                        updateProgressDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_NewsUltimoMinuto.this);
                    builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                    builder.setNegativeButton(R.string.fermati, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
            // Only prints the hit-test link and type to standard output; returning false leaves
            // the touch to the WebView, so links still work.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    WebView.HitTestResult hr = ((WebView) v).getHitTestResult();
                    System.out.print("\ngetExtra = " + hr.getExtra() + "\t\t Type=" + hr.getType() + "\n");
                    //hr.getExtra() = the HREF of the link
                    //hr.getType() = Type 7 is an anchor link
                    return false; // return false, per consentire al WebView di leggere o aprire link...
                }
            });

            // First load, covered by the dialog shown above.
            webView.loadUrl(urlWebView);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back counts as handled in both branches, so the superclass never finishes the activity
        // on top of this handling; every other key goes to the superclass.
        boolean event_handled = true;

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK: {
                if (!newsClicked) {
                    Intent intent = new Intent(this, Activity_Main.class);
                    startActivity(intent);
                    finish();
                } else {
                    if (updateProgressDialog.isShowing())
                        updateProgressDialog.dismiss();
                    updateProgressDialog = ProgressDialog.show(Activity_NewsUltimoMinuto.this, getString(R.string.lbl_please_wait), "", true);
                    webView.loadUrl(urlWebView);
                    newsClicked = false;
                }
                break;
            }
            default: {
                event_handled = super.onKeyDown(keyCode, event);
                break;
            }
        }

        return event_handled;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain or loss. By then the tabs have been laid out, and the scroll
        // computation needs their positions and widths.
        selezionaElementoMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (updateProgressDialog != null && updateProgressDialog.isShowing())
            updateProgressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Inflates one tab per child of the selected menu entry, in list order, and tags each tab with
     * its position.
     */
    void setupHorizontalScrollView() {
        final LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);
        if (llMenu != null)
            llMenu.removeAllViews();

        LayoutInflater mInflater = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        VoceMenu voceMenu1 = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);
        for (int indice = 0; indice < voceMenu1.array.size(); indice++) {
            VoceMenu voceMenu2 = voceMenu1.array.get(indice);

            View view = mInflater.inflate(R.layout.tab_menu_oriz, llMenu, false);
            view.setTag(Integer.valueOf(indice));

            final Button btn = (Button) view.findViewById(R.id.btn);
            if (btn != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );
                // Weight 1 spreads spare width evenly when the tabs are narrower than the scroll
                // view.
                params.weight = 1;
                view.setLayoutParams(params);

                btn.setTransformationMethod(null);
                // Logged-in users see titoloLoggedIn when it is non-empty; the field must not be
                // null, since length() is called on it.
                if (Globals.getInstance().loggedIn && voceMenu2.titoloLoggedIn.length() > 0)
                    btn.setText(voceMenu2.titoloLoggedIn);
                else
                    btn.setText(voceMenu2.titolo);
                btn.setTypeface(Globals.getInstance().RobotoLight);
                btn.setTextColor(Color.WHITE);
                btn.setTextSize(14);

                // Copied into a final local so the anonymous listener can capture the loop
                // position.
                final int finalIndice = indice;
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Index 0 opens the highlighted-news page, and index 1 restarts this page,
                        // which reloads the list. Any other index does nothing.
                        // FLAG_ACTIVITY_NEW_TASK is required because the intent is started from
                        // the application context, and overridePendingTransition(0, 0) makes the
                        // switch look like a tab change.
                        if (finalIndice == 0) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;

                            Intent intent = new Intent(Activity_NewsUltimoMinuto.this.getApplicationContext(), Activity_NewsInEvidenza.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            Activity_NewsUltimoMinuto.this.finish();
                        } else if (finalIndice == 1) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;

                            Intent intent = new Intent(Activity_NewsUltimoMinuto.this.getApplicationContext(), Activity_NewsUltimoMinuto.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            Activity_NewsUltimoMinuto.this.finish();
                        }
                    }
                });
            }

            if (llMenu != null)
                llMenu.addView(view);
        }
    }

    /**
     * Shows the selection marker on the tab at selectedVoceSottoMenuIndex and scrolls that tab
     * into view.
     */
    void selezionaElementoMenu() {
        int[] indiceSelezionato = new int[]{Globals.getInstance().selectedVoceSottoMenuIndex};

        WindowManager wm = (WindowManager) this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // size.x is the full display width, used here as the visible width of the strip.
        display.getSize(size);


        final LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);

        // Hides every marker first so that only the selected one ends up visible; each tab root
        // must be a RelativeLayout or the cast throws.
        for (int i = 0; i < llMenu.getChildCount(); i++) {
            RelativeLayout rlAlfabeto = (RelativeLayout) llMenu.getChildAt(i);
            ImageView iv = (ImageView) rlAlfabeto.findViewById(R.id.iv);
            if (iv != null)
                iv.setVisibility(View.INVISIBLE);
        }

        // An index beyond the last tab leaves every marker hidden and does not scroll.
        if (indiceSelezionato[0] < llMenu.getChildCount()) {
            View v = llMenu.getChildAt(indiceSelezionato[0]);
            RelativeLayout rlAlfabeto = (RelativeLayout) llMenu.getChildAt(indiceSelezionato[0]);
            ImageView iv = (ImageView) rlAlfabeto.findViewById(R.id.iv);
            if (iv != null)
                iv.setVisibility(View.VISIBLE);


            int x_view = (int) v.getX();
            int w_view = v.getWidth();

            int x_scroll = 0;

            // With a 1080-pixel display, a tab at x=900 that is 300 wide ends at 1200, past the
            // edge. If it is not the last tab, the offset is (900+150)-540 = 510, which centres
            // it. If it is the last tab, the offset is 1200, and HorizontalScrollView clamps that
            // to its maximum, the right end. A tab ending at or before 1080 leaves the strip at 0.
            if (x_view + w_view <= size.x) {
                x_scroll = 0;
            } else if (indiceSelezionato[0] == llMenu.getChildCount() - 1) {
                x_scroll = x_view + w_view;
            } else {
                x_scroll = (x_view + w_view / 2) - size.x / 2;
            }

            final int finalX = x_scroll;
            // Posting defers the scroll until pending layout is processed. The first scrollTo
            // moves back to the left edge, and the second moves to the computed offset.
            horizontalScrollView.post(new Runnable() {
                @Override
                public void run() {
                    horizontalScrollView.scrollTo(0, horizontalScrollView.getBottom());
                    horizontalScrollView.scrollTo(finalX, horizontalScrollView.getBottom());
                }
            });
        }
    }
}
