/*
 * Sets up the toolbar first and then loads the page. The toolbar's back arrow finishes the
 * activity, which returns to whichever screen started it.
 */
package com.velnodor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

//shows a web page in the app: extras "title" for the toolbar and "URL" for the page
public class WebBrowser extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_browser);

        Bundle extras = getIntent().getExtras();
        // getExtras is read without a check, so the starting intent must carry extras, as the
        // Terms links in the tests do.
        setupToolbar(extras.getString("title"));

        WebView webView = findViewById(R.id.web_view);
        //keep following links inside this screen
        webView.setWebViewClient(new WebViewClient());
        // The default WebViewClient keeps links inside this screen's WebView.
        webView.loadUrl(extras.getString("URL"));
    }

    public void setupToolbar(String title) {
        Toolbar toolbar = findViewById(R.id.web_browser_toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        // The action bar is set up only when one is present; the navigation listener below is set
        // either way.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
