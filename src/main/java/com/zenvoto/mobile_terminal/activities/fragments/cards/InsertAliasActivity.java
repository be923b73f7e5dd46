package com.zenvoto.mobile_terminal.activities.fragments.cards;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The card registration page (redirect_url of AliasInsert) in a WebView, as SaferPayActivity shows
 * the payment page. The page ends on a URL ending in "/success", "/fail" or "/abort"; success
 * returns RESULT_OK with insert_status "success" and the registration's token, anything else
 * (also Back) RESULT_CANCELED.
 */
public class InsertAliasActivity extends AppCompatActivity {

    private void finishWithStatus(String status) {

        Intent returnIntent = new Intent();
        returnIntent.putExtra("insert_status", status);
        returnIntent.putExtra("token", getIntent().getStringExtra("token"));
        setResult("success".equals(status) ? RESULT_OK : RESULT_CANCELED, returnIntent);
        finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                if (url.endsWith("/success")) {
                    view.stopLoading();
                    finishWithStatus("success");
                }
                else if (url.endsWith("/fail") || url.endsWith("/abort")) {
                    view.stopLoading();
                    finishWithStatus("fail");
                }
                super.onPageStarted(view, url, favicon);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("redirect_url"));
    }
}
