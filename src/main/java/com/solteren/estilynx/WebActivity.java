/*
 * Shows one full-screen WebView that loads the static url, with the static title and an up button
 * on the action bar; the up button finishes the activity.
 */
package com.solteren.estilynx;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a local page (the license page) with a title and an up button.
 * MainActivity sets title and url before it starts this activity.
 */
public class WebActivity extends AppCompatActivity {

    /**
     * Both fields are read only in onCreate, so they must be set before the activity is created,
     * and a recreated activity reads them again.
     */
    public static String title;
    public static String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // The page lies in the app's files folder.
        webView.getSettings().setAllowFileAccess(true);
        setContentView(webView);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing returns to the activity below, since the home item is handled here and not
            // passed on.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
