/*
 * Shows one news item: the title from the intent above a WebView that loads the attachment URL,
 * with a back button that closes the screen.
 */
package it.soluzione1.tplmobile.g_news;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._utils.Globals;

/**
 * A news item opened from the home news row: its title and, below it, its attachment.
 * Extras: "urlAllegato" (String) and "titolo" (CharSequence).
 */
public class Activity_DettaglioNews extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();

        setContentView(R.layout.activity_dettaglio_news);

        TextView tvTitolo = (TextView) findViewById(R.id.tvTitolo);
        tvTitolo.setText(getIntent().getCharSequenceExtra("titolo"));
        tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);

        WebView webView = (WebView) findViewById(R.id.webView);
        // JavaScript is enabled so pages that depend on scripts render in the view.
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("urlAllegato"));

        // Back only finishes, returning to whichever screen opened the item.
        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
