/*
 * Runs two activities under Robolectric while a local backend rule is active. registrationPage
 * starts InsertAliasActivity with the token and redirect URL from an alias-insert answer and reads
 * the URL its WebView loaded. It requests that URL from the backend without following redirects,
 * then hands the Location header to the WebView client as a started page, and the activity must
 * finish after that. The first test does this before and after the backend marks the token paid.
 * The second feeds a small JPEG to SaveToGalleryActivity, first denying and then granting storage
 * permission, and checks the toasts and the written file.
 */
package com.zenvoto.mobile_terminal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenvoto.mobile_terminal.activities.fragments.cards.InsertAliasActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import app.api.CardAliasApi;
import app.cards.CardResultListener;
import app.model.AliasInsertResult;
import app.testing.Answers;
import app.testing.Backend;

/** The card registration page and saving a receipt image to the gallery. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptAndCardPagesTest {
    /**
     * JUnit applies this rule around each test, and its server field is what the paid test marks
     * the token paid on.
     */
    @Rule
    public final Backend backend = new Backend();

    /**
     * The Robolectric application is shared by the login, the API call and every intent built
     * here.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Opens the registration page and lets it end where the billing stand-in sends it; the result code. */
    private Activity registrationPage(AliasInsertResult insert) throws IOException {
        // The page gets everything it needs through these two extras, both taken from the same
        // insert answer, so calling it twice with one answer opens the same registration.
        Intent intent = new Intent(context, InsertAliasActivity.class)
                .putExtra("token", insert.getToken()).putExtra("redirect_url", insert.getRedirectUrl());
        InsertAliasActivity page = Robolectric.buildActivity(InsertAliasActivity.class, intent).setup().get();
        // The WebView is taken as the first child of the content frame, so this cast relies on the
        // activity placing the WebView directly as its content.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // HttpURLConnection follows redirects by default, and then the Location header of the
        // billing answer would not be readable; turning that off keeps the redirect target.
        connection.setInstanceFollowRedirects(false);
        // Passing the redirect target to onPageStarted imitates the WebView starting to load it,
        // and from that URL alone the page's client decides how to finish.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, connection.getHeaderField("Location"), null);
        assertTrue(page.isFinishing());
        return page;
    }

    @Test
    public void registrationPageReportsTheCardOnlyOncePaid() throws IOException {
        Answers.logIn(context, "ben.card@example.com", "Alias2024");
        Answers answers = new Answers();
        CardAliasApi.insertAlias(context, answers.as(CardResultListener.class));
        // The listener handed to insertAlias comes from Answers, and the insert result is read
        // back from the recorded call rather than from a callback body.
        AliasInsertResult insert = (AliasInsertResult) answers.next()[1];

        // While the token is unpaid, the redirect ends the page with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(registrationPage(insert)).getResultCode());
        backend.server.setPaid(insert.getToken());
        // A second page for the same insert answer, opened after setPaid, must end with RESULT_OK
        // and return "success" and the same token as extras.
        Activity paid = registrationPage(insert);
        assertEquals(Activity.RESULT_OK, shadowOf(paid).getResultCode());
        assertEquals("success", shadowOf(paid).getResultIntent().getStringExtra("insert_status"));
        assertEquals(insert.getToken(), shadowOf(paid).getResultIntent().getStringExtra("token"));
    }

    @Test
    public void receiptImageIsSavedToTheGalleryOnceStorageIsAllowed() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8×8 ARGB bitmap compressed to JPEG at quality 100 gives a small non-empty image as
        // the receipt bytes.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        // The leading slash of the file name is expected to become the separator after the
        // Receipts folder in the path checked at the end.
        Intent intent = new Intent(context, SaveToGalleryActivity.class)
                .putExtra("receipt_image_file", jpeg.toByteArray()).putExtra("receipt_file_name", "/receipt-1.jpg");
        // The denial is delivered straight to onRequestPermissionsResult with request code 132, as
        // if the system dialog had answered, and the toast must explain that nothing was saved.
        Robolectric.buildActivity(SaveToGalleryActivity.class, intent).setup().get()
                .onRequestPermissionsResult(132, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("The receipt cannot be saved without access to the storage.", ShadowToast.getTextOfLatestToast());

        // After the shadow application grants WRITE_EXTERNAL_STORAGE, a fresh activity from the
        // same intent saves during setup without any permission callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SaveToGalleryActivity.class, intent).setup();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "EXAMPLE STATIONS/Receipts/receipt-1.jpg").length() > 0);
        assertEquals("The receipt was saved to the gallery.", ShadowToast.getTextOfLatestToast());
    }
}
