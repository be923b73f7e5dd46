/*
 * Backend stand-in: filling endpoints. A user holds one transaction at a time: an outdoor one
 * (ReservePump, AuthorizeCard, FillingStatus) or an indoor one found by its match code
 * (ReserveIndoor, the till's scan, AuthorizeIndoor, IndoorStatus). Authorisation checks the rules of
 * the user's default card (PIN, mileage not below the last one) and, for users who pay by card
 * (OTHER_PAYMENT), that the payment page of the reservation was paid; a refusal other than a wrong
 * PIN ends the reservation. Each status poll answers the
 * status and moves the transaction on; the last step writes the receipt.
 *
 * The till: POST /api/till/ScanMatchCode with TransactionMatchCode and Amount (the purchase in EUR)
 * stands for the cashier scanning the code the app shows.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import backend.BackendServer.Call;
import backend.BackendServer.Session;

class FillingHandler {
    /** The status a poll moves a transaction on to, after answering the current one. */
    private static final Map<String, String> NEXT = Map.of(
            "STARTED", "TRIGGER_PULLED", "TRIGGER_PULLED", "COMPLETED", "COMPLETED", "RECEIPT_RECEIVED",
            "WAITING_FOR_RECEIPT", "RECEIPT_RECEIVED");

    private static final class Transaction {
        final String guid = UUID.randomUUID().toString();
        final String started = BackendServer.now();
        JsonObject user;
        JsonObject station;
        JsonObject pump;
        JsonObject product;
        JsonObject card;
        String status;
        /** The status the app was last told; the app acts on it until its next poll. */
        String answered;
        String matchCode;
        String paymentToken;
        double preAuthAmount;
        double amount;
    }

    private final BackendServer backend;
    private final ReceiptHandler receipts;
    private final PaymentPage payments;
    private final Random random = new Random();
    /** The open transaction of each user name. */
    private final Map<String, Transaction> open = new HashMap<>();
    private final Map<String, Transaction> byGuid = new HashMap<>();
    private final Map<String, Transaction> byMatchCode = new HashMap<>();

    FillingHandler(BackendServer backend, ReceiptHandler receipts, PaymentPage payments) {
        this.backend = backend;
        this.receipts = receipts;
        this.payments = payments;
        backend.route("controllers/filling/ReservePump", this::reservePump);
        backend.route("controllers/filling/ReserveIndoor", this::reserveIndoor);
        backend.route("till/ScanMatchCode", this::scan);
        backend.route("controllers/filling/AuthorizeCard", call -> authorize(call, "RESERVED", "STARTED"));
        backend.route("controllers/filling/AuthorizeIndoor",
                call -> authorize(call, "WAITING_FOR_MOBILEAUTH_RESPONSE", "WAITING_FOR_RECEIPT"));
        backend.route("controllers/filling/AuthorizeMileageCard", this::authorizeMileageCard);
        backend.route("controllers/filling/FillingStatus", call -> status(call, byGuid.get(call.param("ModelGuid"))));
        backend.route("controllers/filling/IndoorStatus",
                call -> status(call, byMatchCode.get(call.param("TransactionMatchCode"))));
        backend.route("controllers/filling/AbortTransaction", this::abort);
    }

    private Object reservePump(Call call) throws IOException {
        Session session = backend.session(call);
        if (session == null) return null;
        JsonObject station = backend.station("cardAcceptorId", call.param("cardAcceptorID"));
        JsonObject pump = null;
        if (station != null && station.has("pumps")) {
            for (JsonElement element : station.getAsJsonArray("pumps")) {
                if (element.getAsJsonObject().get("number").getAsString().equals(call.param("pumpNumber"))) {
                    pump = element.getAsJsonObject();
                }
            }
        }
        if (pump == null) return BackendServer.failure(1010);
        if (open.containsKey(username(session.user))) return BackendServer.failure(1004);
        for (Transaction other : open.values()) {
            if (other.pump == pump) return BackendServer.failure(391);
        }
        Transaction transaction = reserve(session.user, station, "RESERVED");
        if (transaction.card == null) return BackendServer.failure(1001);
        transaction.pump = pump;
        transaction.preAuthAmount = number(call.param("PreAuthAmount"));
        JsonObject answer = open(transaction);
        if (isCardPayer(session.user)) {
            transaction.paymentToken = payments.open(session.user, "filling");
            answer.addProperty("Token", transaction.paymentToken);
            answer.addProperty("RedirectUrl", payments.url(transaction.paymentToken));
        }
        return answer;
    }

    private Object reserveIndoor(Call call) throws IOException {
        Session session = backend.session(call);
        if (session == null) return null;
        JsonObject station = backend.station("id", call.param("StationGuid"));
        JsonObject answer;
        if (station == null || !station.get("environment").getAsString().equals("Indoor")) {
            answer = BackendServer.failure(1003);
        } else if (open.containsKey(username(session.user))) {
            answer = BackendServer.failure(1004);
        } else {
            Transaction transaction = reserve(session.user, station, "INDOOR_RESERVED");
            if (transaction.card == null) {
                answer = BackendServer.failure(1001);
            } else {
                transaction.matchCode = String.format("%08d", random.nextInt(100_000_000));
                byMatchCode.put(transaction.matchCode, transaction);
                answer = open(transaction);
            }
        }
        return answer;
    }

    /** The till scanned the match code of a purchase of Amount EUR: the app is asked to authorise. */
    private Object scan(Call call) {
        Transaction transaction = byMatchCode.get(call.param("TransactionMatchCode"));
        if (transaction == null || !transaction.status.equals("INDOOR_RESERVED")) {
            return BackendServer.answer(false, "No reservation waits for this code.");
        }
        transaction.amount = number(call.param("Amount"));
        if (!(transaction.amount > 0)) return BackendServer.answer(false, "The amount is missing.");
        transaction.status = "WAITING_FOR_MOBILEAUTH_RESPONSE";
        return BackendServer.answer(true, "The payment waits for the app.");
    }

    private Object authorize(Call call, String waiting, String next) throws IOException {
        Session session = backend.session(call);
        if (session == null) return null;
        Transaction transaction = open.get(username(session.user));
        JsonObject answer;
        if (transaction == null || !transaction.status.equals(waiting)) {
            answer = BackendServer.failure(1008);
        } else if (transaction.paymentToken != null && !payments.isPaid(transaction.paymentToken)) {
            answer = refuse(transaction, 100);
        } else if (is(transaction.card, "pinRequired")
                && !transaction.card.get("pin").getAsString().equals(call.param("PIN"))) {
            answer = BackendServer.failure(117);
        } else if (is(transaction.card, "mileageRequired")
                && !(number(call.param("Mileage")) >= transaction.card.get("lastMileage").getAsDouble())) {
            answer = refuse(transaction, 193);
        } else {
            if (is(transaction.card, "mileageRequired")) {
                transaction.card.addProperty("lastMileage", number(call.param("Mileage")));
            }
            if (transaction.pump != null) choose(transaction, call.param("ProductGuid"));
            transaction.status = next;
            transaction.answered = null;
            byGuid.put(transaction.guid, transaction);
            answer = BackendServer.status("success");
            answer.addProperty("TransactionGuid", transaction.guid);
        }
        return answer;
    }

    /** Asks for the mileage before the PIN: only for a card that requires it, while a payment waits. */
    private Object authorizeMileageCard(Call call) throws IOException {
        Session session = backend.session(call);
        if (session == null) return null;
        Transaction transaction = open.get(username(session.user));
        if (transaction == null || !(transaction.status.equals("RESERVED")
                || transaction.status.equals("WAITING_FOR_MOBILEAUTH_RESPONSE"))) {
            return BackendServer.failure(1008);
        }
        if (!is(transaction.card, "mileageRequired")) return BackendServer.failure(1022);
        return BackendServer.status("success");
    }

    /** Answers the transaction's status, then moves it on; the literal null for an unknown one. */
    private Object status(Call call, Transaction transaction) throws IOException {
        Session session = backend.session(call);
        if (session == null) return null;
        if (transaction == null || transaction.user != session.user) return "null";
        JsonObject answer = BackendServer.status(transaction.status);
        answer.addProperty("Code", !transaction.status.equals("ABORTED") ? 0 : transaction.matchCode == null ? 1023 : 1037);
        transaction.answered = transaction.status;
        String next = NEXT.get(transaction.status);
        if (next != null) {
            transaction.status = next;
            if (next.equals("RECEIPT_RECEIVED")) finish(transaction);
        }
        return answer;
    }

    /** Adds the user's open transaction to a login answer: the app goes back to its screen. */
    void describeOpen(JsonObject user, JsonObject answer) {
        Transaction transaction = open.get(username(user));
        if (transaction == null) return;
        answer.addProperty("transactionStatus", transaction.status.equals("RESERVED") ? "PUMP_RESERVED" : transaction.status);
        answer.addProperty("transactionGuid", transaction.guid);
        answer.addProperty("transactionMatchCode", transaction.matchCode);
        answer.add("station", transaction.station);
        answer.add("pump", transaction.pump);
    }

    /**
     * Aborts the user's transaction while no fuel or goods were handed out, as far as the app was
     * told: a filling the app last saw STARTED can be aborted.
     */
    private Object abort(Call call) throws IOException {
        Session session = backend.session(call);
        if (session == null) return null;
        Transaction transaction = open.get(username(session.user));
        if (transaction == null) return BackendServer.failure(1008);
        String status = transaction.answered != null ? transaction.answered : transaction.status;
        if (!status.equals("STARTED") && !status.contains("RESERVED")
                && !status.equals("WAITING_FOR_MOBILEAUTH_RESPONSE")) {
            return BackendServer.failure(922);
        }
        end(transaction);
        receipts.add(transaction.user, transaction.guid, flag(transaction), transaction.started, null, "Aborted");
        JsonObject answer = BackendServer.status("success");
        answer.addProperty("Code", 0);
        return answer;
    }

    /** A refusal after which the app goes back to the stations: the reservation ends, nothing was handed out. */
    private JsonObject refuse(Transaction transaction, int code) {
        end(transaction);
        return BackendServer.failure(code);
    }

    /** Ends the user's transaction as aborted and closes its payment page. */
    private void end(Transaction transaction) {
        transaction.status = "ABORTED";
        open.remove(username(transaction.user));
        if (transaction.paymentToken != null) payments.close(transaction.paymentToken);
    }

    private Transaction reserve(JsonObject user, JsonObject station, String status) {
        Transaction transaction = new Transaction();
        transaction.user = user;
        transaction.station = station;
        transaction.status = status;
        transaction.card = defaultCard(user);
        return transaction;
    }

    /** Opens the transaction and answers with the rules of its card. */
    private JsonObject open(Transaction transaction) {
        open.put(username(transaction.user), transaction);
        JsonObject answer = BackendServer.status("success");
        answer.addProperty("IgnorePin", !is(transaction.card, "pinRequired"));
        answer.addProperty("RequestMileage", is(transaction.card, "mileageRequired"));
        if (transaction.matchCode != null) answer.addProperty("TransactionMatchCode", transaction.matchCode);
        return answer;
    }

    /** The pump's product with this guid, or that a vehicle of this token fills; else its first. */
    private static void choose(Transaction transaction, String productGuid) {
        transaction.product = null;
        for (JsonElement element : transaction.pump.getAsJsonArray("fuelPrices")) {
            JsonObject product = element.getAsJsonObject();
            boolean match = product.get("guid").getAsString().equals(productGuid);
            if (product.has("vehicleProducts")) {
                for (JsonElement vehicle : product.getAsJsonArray("vehicleProducts")) {
                    match |= vehicle.getAsJsonObject().get("token").getAsString().equals(productGuid);
                }
            }
            if (transaction.product == null || match) transaction.product = product;
            if (match) break;
        }
    }

    /**
     * Writes the receipt: outdoors the pump's volume (up to what the pre-authorised amount buys) of
     * the chosen product at its price; indoors the till's amount.
     */
    private void finish(Transaction transaction) {
        open.remove(username(transaction.user));
        if (transaction.paymentToken != null) payments.close(transaction.paymentToken);
        StringBuilder text = new StringBuilder(transaction.station.get("name").getAsString()).append('\n')
                .append(transaction.station.get("street").getAsString()).append(", ")
                .append(transaction.station.get("city").getAsString()).append('\n');
        double total = transaction.amount;
        if (transaction.pump != null) {
            JsonObject product = transaction.product;
            double price = product.get("price").getAsDouble();
            double volume = transaction.pump.has("fillVolume") ? transaction.pump.get("fillVolume").getAsDouble() : 1;
            if (transaction.preAuthAmount > 0) volume = Math.min(volume, Math.floor(transaction.preAuthAmount / price * 100) / 100);
            total = Math.round(volume * price * 100) / 100.0;
            text.append(String.format(Locale.US, "Pump %s  %s%n%.2f %s x %s %s%n",
                    transaction.pump.get("number").getAsString(), product.get("name").getAsString(), volume,
                    product.get("unit").getAsString(), product.get("price").getAsString(),
                    product.get("currency").getAsString()));
        } else {
            text.append("Shop purchase\n");
        }
        text.append(String.format(Locale.US, "Total %.2f EUR", total));
        receipts.add(transaction.user, transaction.guid, flag(transaction), transaction.started, text.toString(), "Completed");
    }

    private static String flag(Transaction transaction) {
        return transaction.matchCode != null ? "Indoor" : "Outdoor";
    }

    /** The default card the user pays with: a fleet card, or a registered payment card. */
    private static JsonObject defaultCard(JsonObject user) {
        JsonObject only = null;
        for (JsonElement element : BackendServer.list(user, isCardPayer(user) ? "cards" : "fleetCards")) {
            JsonObject card = element.getAsJsonObject();
            if (is(card, "isDefault")) return card;
            only = only == null ? card : null;
        }
        return only;
    }

    private static boolean is(JsonObject card, String flag) {
        return card.has(flag) && card.get(flag).getAsBoolean();
    }

    private static boolean isCardPayer(JsonObject user) {
        return user.has("paymentType") && user.get("paymentType").getAsString().equals("OTHER_PAYMENT");
    }

    private static String username(JsonObject user) {
        return user.get("username").getAsString();
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
