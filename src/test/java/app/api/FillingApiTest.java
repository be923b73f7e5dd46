/*
 * Walks a fuel purchase end to end against the test server. It reserves a pump with an amount
 * pre-authorised, authorises it with PIN and mileage, polls the filling status through its stages,
 * and fetches the receipt; it also covers aborting and the indoor flow in which a till scans a
 * match code. Before each test one user is logged in, and an AuthorizationApi and a FillingService
 * are built over the shared Answers, so their callbacks land in the same queue as the
 * reservation's. Server answers arrive as JSON strings and are read with JSONObject for Code and
 * Status.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.model.Pump;
import app.model.Receipt;
import app.model.Station;
import app.pincode.PinCodeContract;
import app.receipt.ReceiptSelectionListener;
import app.refuel.RefuellingCallback;
import app.remote.ReceiptsRepository;
import app.station.select.ReservationListener;
import app.testing.Answers;
import app.testing.Backend;
import app.transaction.PaymentStatusListener;
import app.util.ApiErrorMessages;
import app.zenretec.StationFillingListener;

/** Reserving, authorising, following and aborting a filling, and its receipts, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FillingApiTest {
    @Rule
    public final Backend backend = new Backend();

    private final Context context = RuntimeEnvironment.getApplication();
    private final Answers answers = new Answers();
    private AuthorizationApi authorization;
    private FillingService filling;

    @Before
    public void logIn() {
        Answers.logIn(context, "anna.fleet@example.com", "Fleet2024");
        authorization = new AuthorizationApi(answers.as(PinCodeContract.class), context);
        filling = new FillingService(answers.as(RefuellingCallback.class), context);
    }

    @Test
    public void pumpIsAuthorisedWithTheCardsPinAndMileageOnly() throws Exception {
        Object[] reserved = reservePump();
        assertEquals("onReserved", reserved[0]);
        assertEquals(true, reserved[3]);

        // PIN 0000 answers code 117. PIN 1234 with mileage 119000 answers 193 and ends the
        // reservation, so the pump is reserved again before 1234 with 120500 starts the
        // transaction.
        authorization.authorize("0000", 120500, false, "");
        assertEquals(117, new JSONObject((String) answers.next()[1]).getInt("Code"));
        authorization.authorize("1234", 119000, false, "");
        assertEquals(193, new JSONObject((String) answers.next()[1]).getInt("Code"));
        assertEquals("onReserved", reservePump()[0]);   // a refused mileage ended the reservation
        authorization.authorize("1234", 120500, false, "");
        assertEquals("onTransactionStarted", answers.next()[0]);
    }

    @Test
    public void fillingAdvancesOnEachPollUntilItsReceipt() throws Exception {
        String guid = startFilling();
        // The filling moves one stage per poll, so four polls read these four statuses in this
        // order.
        for (String status : new String[]{"STARTED", "TRIGGER_PULLED", "COMPLETED", "RECEIPT_RECEIVED"}) {
            filling.checkFillingStatus(guid);
            assertEquals(status, new JSONObject((String) answers.next()[1]).getString("Status"));
        }
        new ReceiptsRepository().fetchLatestReceipt(context, answers.as(ReceiptSelectionListener.class));
        Receipt receipt = (Receipt) answers.next()[1];
        assertEquals(guid, receipt.getTransactionGuid());
        // The receipt text is the failure message; its line matches the price, since 45.00 l x
        // 1.59 EUR = 71.55 EUR.
        assertTrue(receipt.getReceipt(), receipt.getReceipt().contains("45.00 l x 1.59 EUR\nTotal 71.55 EUR"));
    }

    @Test
    public void startedFillingIsAborted() throws Exception {
        String guid = startFilling();
        filling.abortTransaction();
        // The abort gives no callback, so the test waits until the server has counted exactly one
        // abort call. The status then answers code 1023, and a second abort answers the app's
        // message for error 1008.
        Backend.await(() -> backend.server.calls("controllers/filling/AbortTransaction") == 1);
        filling.checkFillingStatus(guid);
        assertEquals(1023, new JSONObject((String) answers.next()[1]).getInt("Code"));

        filling.abortTransaction();
        assertEquals(ApiErrorMessages.getErrorMessage(1008, context), answers.next()[1]);
    }

    @Test
    public void indoorPaymentFollowsTheTillsScan() throws Exception {
        ReservationService reservations = new ReservationService(answers.as(ReservationListener.class), context);
        reservations.reserveIndoor(station("st-1", "CA-1001"));
        // The first indoor reservation answers 1003 in its second slot; the second station answers
        // a match code in its third slot.
        assertEquals("1003", answers.next()[1]);
        reservations.reserveIndoor(station("st-2", "CA-1002"));
        String matchCode = (String) answers.next()[2];

        TransactionApi status = new TransactionApi(answers.as(PaymentStatusListener.class), context);
        status.fetchIndoorStatus(matchCode);
        assertEquals("INDOOR_RESERVED", new JSONObject((String) answers.next()[1]).getString("Status"));
        // The till's scan of 23.40 moves the status from INDOOR_RESERVED to waiting for the mobile
        // authorisation; authorize, with its third argument true here, then starts the
        // transaction.
        scan(matchCode, "23.40");
        status.fetchIndoorStatus(matchCode);
        assertEquals("WAITING_FOR_MOBILEAUTH_RESPONSE", new JSONObject((String) answers.next()[1]).getString("Status"));
        authorization.authorize("1234", 120500, true, "");
        assertEquals("onTransactionStarted", answers.next()[0]);
        for (String next : new String[]{"WAITING_FOR_RECEIPT", "RECEIPT_RECEIVED"}) {
            status.fetchIndoorStatus(matchCode);
            assertEquals(next, new JSONObject((String) answers.next()[1]).getString("Status"));
        }
    }

    @Test
    public void receiptsComeInPagesNewestFirst() {
        ReceiptsRepository receipts = new ReceiptsRepository();
        // With size 2, page 1 holds t-3 then t-2 and page 2 holds t-1, so the newest come first
        // and the last page holds the rest.
        List<Receipt> first = Answers.value(receipts.fetchReceipts(context, 1, 2)).getData();
        assertEquals("t-3 t-2", first.get(0).getTransactionGuid() + " " + first.get(1).getTransactionGuid());
        assertEquals("t-1", Answers.value(receipts.fetchReceipts(context, 2, 2)).getData().get(0).getTransactionGuid());
    }

    /** Reserves pump 1 of North Fuel Central and authorises it; answers the transaction guid. */
    private String startFilling() {
        reservePump();
        authorization.authorize("1234", 120500, false, "");
        return (String) answers.next()[1];
    }

    /** Reserves pump 1 of North Fuel Central with 200 EUR pre-authorised. */
    private Object[] reservePump() {
        new StationFillingApi(answers.as(StationFillingListener.class), context)
                .reservePump(station("st-1", "CA-1001"), 200, new Gson().fromJson("{number: 1, workstationId: 'WS-1001'}", Pump.class));
        return answers.next();
    }

    private static Station station(String id, String cardAcceptorId) {
        // Only the id and the card acceptor id vary; the other fields are fixed, and empty strings
        // where the test needs no value.
        return new Gson().fromJson("{id: '" + id + "', cardAcceptorId: '" + cardAcceptorId + "', name: 'Station', poiId: '', providerId: ''}", Station.class);
    }

    /** The till scans the match code of a purchase (see the README). */
    private void scan(String matchCode, String amount) throws IOException {
        // setDoOutput makes this a POST; the body is form-style, and the JSON reply must contain
        // Success true.
        HttpURLConnection till = (HttpURLConnection) new URL(backend.server.url() + "/api/till/ScanMatchCode").openConnection();
        till.setDoOutput(true);
        till.getOutputStream().write(("TransactionMatchCode=" + matchCode + "&Amount=" + amount).getBytes(StandardCharsets.UTF_8));
        assertTrue(new String(till.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"Success\":true"));
    }
}
