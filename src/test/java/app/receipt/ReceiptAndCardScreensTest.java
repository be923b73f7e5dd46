/*
 * Runs the receipt history, a single receipt, sharing and the payment cards through the app
 * against the test backend. Some steps call the backend's filling routes directly, with the app's
 * stored token, to create fillings the app then has to show. Screen content is read from the
 * screen dump or from views, and state that arrives late is polled with until. Intents the app
 * starts outside itself are read from app.elsewhere.
 */
package app.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.polsat.stacjeneso.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.testing.Backend;
import app.util.Preferences;
import start.App;

/** The receipt history, a receipt, sharing receipts and the payment cards, through the running app against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptAndCardScreensTest {
    @Rule
    public final Backend backend = new Backend();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Library statics that hold an earlier test's folders are dropped. */
    @Before
    public void resetLibraries() {
        // FileProvider keeps its path settings per authority in a static cache, which would still
        // point at an earlier test's folders, so it is emptied before each test.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private static int rows(App app, int listId) {
        RecyclerView list = app.activity().findViewById(listId);
        // A missing or hidden list counts as zero rows, so polls can start before the list
        // appears.
        return list == null || !list.isShown() ? 0 : list.getAdapter().getItemCount();
    }

    private static String firstRow(App app) {
        // Takes the text after the first receiptDate label up to the end of its line, which is the
        // newest row's date and status.
        return app.screen().replaceFirst("(?s).*?receiptDate: ([^\n]*).*", "$1");
    }

    /** Calls the stand-in as the app does, with the logged-in user's token; answers the body. */
    private String call(String route, String form) throws IOException {
        // Sends the logged-in token in the same cookie the app uses; without it the backend would
        // not match the session.
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.server.url() + "/api/controllers/filling/" + route).openConnection();
        connection.setRequestProperty("Cookie", "ASP_COOKIE=" + Preferences.getString(context, "access_token"));
        // Writing the form body makes this a POST request, and reading the input stream sends it.
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private void reservePump() throws IOException {
        // Reserves pump 1 with a pre-authorised amount of 200.
        call("ReservePump", "pumpNumber=1&workstationID=WS-1001&cardAcceptorID=CA-1001&PreAuthAmount=200");
    }

    @Test
    public void historyShowsNewestFirstPagesOnScrollRefreshesAndEndsAnExpiredSession() throws IOException {
        App app = backend.logIn("anna.fleet@example.com", "Fleet2024");
        // With the three receipts the account already has, 18 aborted fillings make 21 rows.
        for (int i = 0; i < 18; i++) {   // 18 aborted fillings: with the 3 receipts before, 21
            reservePump();
            call("AbortTransaction", "");
        }
        // The first page shows 20 rows, the newest first, so the top row is an aborted filling.
        app.click("receipt_history_fragment_item").until(20, () -> rows(app, R.id.recycler_view_receipts) == 20);
        assertTrue(app.screen(), firstRow(app).endsWith(" Aborted"));
        // Three upward drags reach the end of the list and load the second page with the 21st row.
        app.drag("recycler_view_receipts", -0.8f).drag("recycler_view_receipts", -0.8f).drag("recycler_view_receipts", -0.8f).until(20, () -> rows(app, R.id.recycler_view_receipts) == 21);

        reservePump();
        // The transaction id is cut from the JSON answer, and three status calls on it move the
        // new filling past the aborted ones, so it becomes the newest non-aborted row.
        String guid = call("AuthorizeCard", "PIN=1234&Mileage=120500&ProductGuid=").replaceAll(".*\"TransactionGuid\":\"([^\"]*)\".*", "$1");
        for (int i = 0; i < 3; i++) call("FillingStatus", "ModelGuid=" + guid);
        // A pull-to-refresh reloads from the first page, so the count goes back to 20.
        app.drag("layout_refresh", 3f).until(20, () -> rows(app, R.id.recycler_view_receipts) == 20);
        assertFalse(app.screen(), firstRow(app).endsWith(" Aborted"));

        backend.server.endSessions();
        // After the server ends all sessions, a refresh shows the expired-session alert, and
        // confirming it opens the login screen.
        assertTrue(app.drag("layout_refresh", 3f).screen().contains("Session expired"));
        assertEquals("LoginActivity", app.click("alert_positive_button").activity().getClass().getSimpleName());
    }

    /** What the app handed to the share chooser (on a phone the chooser then starts the chosen entry). */
    private static Intent shared(App app) {
        // The last intent the app started outside itself must be a chooser.
        Intent chooser = app.elsewhere.get(app.elsewhere.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent itself sits inside the chooser.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void receiptIsShownSharedAndSavedToTheGalleryAndSeveralAreSharedAsImages() {
        App app = backend.logIn("anna.fleet@example.com", "Fleet2024");
        app.click("receipt_history_fragment_item").until(20, () -> rows(app, R.id.recycler_view_receipts) == 3);
        app.click("receipt_row");
        assertTrue(app.screen(), app.screen().contains("text_receipt: North Fuel Central\nPump 2  Diesel\n40.00 l x 1.55 EUR\nTotal 62.00 EUR"));

        Intent send = shared(app.click("img_btn_share"));
        // The same chooser also offers extra entries, and the first of them saves the receipt to
        // the gallery.
        Intent chooser = app.elsewhere.get(app.elsewhere.size() - 1);   // the receipt's own chooser, with "Save to gallery" first
        String image = "2025-03-02T08:16:00.000+0100.jpg";
        // The shared image is named after the receipt's time, URL-encoded in the content URI, and
        // the file must already exist in the cache.
        assertEquals(Uri.parse("content://com.polsat.stacjeneso.fileprovider/images/" + Uri.encode(image)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(context.getCacheDir(), "images/" + image).length() > 0);
        // Saving to the gallery needs storage permission, so it is granted before the save entry
        // is opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.open((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]);
        assertEquals("The receipt was saved to the gallery.", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "EXAMPLE STATIONS/Receipts/" + image).length() > 0);

        // A long press starts selecting receipts, and select all takes every row.
        app.back().view("receipt_row").performLongClick();
        app.click("tv_select_all_receipts").click("image_button_all_receipts_share");
        Intent several = shared(app);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        // There are three receipts but only two images, because the aborted filling produces none.
        List<Uri> images = several.getParcelableArrayListExtra(Intent.EXTRA_STREAM);   // the aborted filling has none
        assertEquals(List.of("receipt_2025-03-02T08:10:00.000+0100.jpg", "receipt_2025-01-20T12:00:00.000+0100.jpg"),
                List.of(images.get(0).getLastPathSegment(), images.get(1).getLastPathSegment()));
    }

    /** The registration page ends where the billing stand-in sends it, as its WebView would follow it. */
    private void register(App app, boolean paid) throws IOException {
        // Marks the page's token as paid, so the billing redirect reports success.
        if (paid) backend.server.setPaid(app.activity().getIntent().getStringExtra("token"));
        WebView page = (WebView) ((ViewGroup) app.activity().findViewById(android.R.id.content)).getChildAt(0);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the Location header can be handed to the WebViewClient as
        // the page the WebView would open next.
        connection.setInstanceFollowRedirects(false);
        shadowOf(page).getWebViewClient().onPageStarted(page, connection.getHeaderField("Location"), null);
        app.settle();
    }

    /** The card rows: each card's number, with a star on the default card. */
    private static List<String> cards(App app) {
        RecyclerView list = app.activity().findViewById(R.id.cards_alias_rv);
        List<String> cards = new ArrayList<>();
        // Only rows attached to the list are read, and a missing or hidden list gives an empty
        // list.
        for (int i = 0; list != null && list.isShown() && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            cards.add(((TextView) row.findViewById(R.id.card_mask)).getText() + (row.findViewById(R.id.icon_default).isShown() ? "*" : ""));
        }
        return cards;
    }

    @Test
    public void paymentCardIsAddedOncePaidThenMadeTheDefaultAndTheOtherDeleted() throws IOException {
        App app = backend.logIn("ben.card@example.com", "Alias2024").click("change_payment_type_item")
                .click("other_payment_button").click("save_payment_type_button").click("alert_positive_button");
        app.click("cards_item").until(20, () -> cards(app).size() == 1);
        // The account starts with one card, marked as the default.
        assertEquals(List.of("xxxx xxxx xxxx 4242*"), cards(app));

        register(app.click("add_new_card_fb"), false);
        // An unpaid registration raises no dialog and adds no card.
        assertFalse(app.screen(), app.screen().contains("-- dialog"));
        assertEquals(List.of("xxxx xxxx xxxx 4242*"), cards(app));
        register(app.click("add_new_card_fb"), true);
        app.until(20, () -> cards(app).size() == 2);
        String added = cards(app).get(1);

        // The new card is picked by its shown number and made the default, so the star moves to
        // the second row.
        app.click(added).click("set_default_v").until(20, () -> cards(app).get(1).endsWith("*"));
        assertEquals(List.of("xxxx xxxx xxxx 4242", added + "*"), cards(app));
        // Deleting the old card needs a confirmation, and the new default card is the only one
        // left.
        app.click("xxxx xxxx xxxx 4242").click("delete_v").click("alert_positive_button").until(20, () -> cards(app).size() == 1);
        assertEquals(List.of(added + "*"), cards(app));
    }
}
