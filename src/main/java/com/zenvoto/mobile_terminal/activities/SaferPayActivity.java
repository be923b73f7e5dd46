/*
 * Hosts a web payment page and reports its outcome back to the activity that started it. onCreate
 * loads "redirect_url" from the intent extras into a WebView and watches each page start: a URL
 * ending in "/success" ends with a "success" result, and one ending in "/fail" or "/abort" cancels
 * the payment. The back key and the back button open a yes/no dialog, and "yes" takes the same
 * cancel path. Cancelling asks a FillingService to abort the transaction and returns a "cancel"
 * result. The "payment_status" extra on the returned intent carries the outcome.
 */
package com.zenvoto.mobile_terminal.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.polsat.stacjeneso.R;

import app.api.FillingService;
import app.zenretec.SelectPumpFragment;
import app.util.AlertDialogs;
import app.util.Preferences;

public class SaferPayActivity extends AppCompatActivity {

    /**
     * Built by setupCancelDialog at the end of onCreate. showCancelDialog dereferences it, so it
     * must be set before any back press or button click can reach it.
     */
    private AlertDialog cancelDialog;
    /**
     * Nothing else in this activity assigns this field, so cancelPayment creates the session the
     * first time it runs.
     */
    private FillingService paymentSession;

    private final static String TAG = SaferPayActivity.class.getSimpleName();
    private boolean isMobileDevice;

    /**
     * Reached from the dialog's "yes" button and from fail or abort redirects. It aborts the
     * transaction, then returns RESULT_CANCELED with "payment_status" set to "cancel", and closes
     * with a slide-down animation.
     */
    private void cancelPayment() {

        if (paymentSession == null) {
            paymentSession = new FillingService(null, this);
        }
        paymentSession.abortTransaction();

        Intent returnIntent = new Intent();
        returnIntent.putExtra("payment_status", "cancel");
        setResult(RESULT_CANCELED, returnIntent);
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
    }

    /**
     * The "payment_status" extra "success" is what tells the caller the payment went through.
     */
    private void finishWithSuccess() {

        Intent returnIntent = new Intent();
        returnIntent.putExtra("payment_status", "success");
        setResult(RESULT_CANCELED, returnIntent);
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
    }

    private void setupCancelDialog() {

        cancelDialog = AlertDialogs.createTwoButtonDialog(SaferPayActivity.this,
                getResources().getString(R.string.ask_cancel_transaction_title),
                getResources().getString(R.string.ask_cancel_transaction_message),
                getResources().getString(R.string.yes_text),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        cancelDialog.dismiss();
                        cancelPayment();
                        // On devices not flagged as mobile, a user cancel also resets the static
                        // flag on SelectPumpFragment. Fail or abort redirects call cancelPayment
                        // directly and do not reset it.
                        if (!isMobileDevice) {
                            SelectPumpFragment.paymentSucceeded = false;
                        }
                    }
                },
                getResources().getString(R.string.no_text),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        cancelDialog.dismiss();
                    }
                });
    }

    public void showCancelDialog() {

        cancelDialog.show();
    }

    @Override
    public void onBackPressed() {

        showCancelDialog();
    }

    @SuppressLint({"SetJavaScriptEnabled", "SourceLockedOrientationActivity"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The flag is stored by SplashScreenActivity and fixes portrait for mobile devices and
        // landscape for the rest.
        isMobileDevice = Preferences.getBoolean(this, "is_mobile_device_key");
        if (isMobileDevice) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.activity_safer_pay);

        if (getIntent() != null) {

            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {

                String redirectUrl = bundle.getString("redirect_url");
                WebView webView = (WebView) findViewById(R.id.payment_web_view);
                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {

                        Log.d(TAG, "OnPageFinished " + url);
                        super.onPageFinished(view, url);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {

                        Log.d(TAG, "OnPageStarted " + url);
                        // The payment page signals its outcome by redirecting to these paths.
                        if (url.endsWith("/success")) {
                            // Stops loading before leaving, so the redirect target is not shown
                            // while the activity closes.
                            view.stopLoading();
                            finishWithSuccess();
                        }
                        else if (url.endsWith("/fail") || url.endsWith("/abort")) {
                            view.stopLoading();
                            cancelPayment();
                        }
                        super.onPageStarted(view, url, favicon);
                    }
                });
                // JavaScript is turned on for the payment page. The SuppressLint on onCreate
                // silences the matching lint warning.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadUrl(redirectUrl);
            }
        }

        ImageButton back_button = (ImageButton) findViewById(R.id.back_button);
        // The null check lets layouts that have no back_button view run without error.
        if (back_button != null) {
            back_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    showCancelDialog();
                }
            });
        }

        setupCancelDialog();
    }
}
