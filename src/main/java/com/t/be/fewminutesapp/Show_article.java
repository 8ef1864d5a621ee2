/*
 * Loads the page once, on creation, into the layout's webView with its default settings; a
 * recreated activity loads it again from the same url extra.
 */
package com.t.be.fewminutesapp;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Article screen: shows the page at the "url" extra.
 */
public class Show_article extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_article);

        WebView webView = findViewById(R.id.webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
