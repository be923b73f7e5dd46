/*
 * Backend stand-in: the user's receipts, newest first (the latest one, and the history in pages).
 * The filling and charging handlers write them.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;

import backend.BackendServer.Call;
import backend.BackendServer.Session;

class ReceiptHandler {
    private final BackendServer backend;

    ReceiptHandler(BackendServer backend) {
        this.backend = backend;
        backend.route("controllers/receipt/GetReceipts", this::receipts);
        backend.route("controllers/receipt/GetLatestReceipt", this::latest);
    }

    /** Puts a receipt in front of the user's receipts; text is null for a transaction without one. */
    void add(JsonObject user, String transactionGuid, String flag, String started, String text, String status) {
        JsonObject receipt = new JsonObject();
        receipt.addProperty("transactionGuid", transactionGuid);
        receipt.addProperty("transactionFlag", flag);
        receipt.addProperty("receiptStartDate", started);
        receipt.addProperty("receiptEndDate", BackendServer.now());
        receipt.addProperty("receipt", text);
        receipt.addProperty("allocationDateTime", started);
        receipt.addProperty("createdDateTime", BackendServer.now());
        receipt.addProperty("status", status);
        JsonArray receipts = new JsonArray();
        receipts.add(receipt);
        receipts.addAll(BackendServer.list(user, "receipts"));
        user.add("receipts", receipts);
    }

    private Object receipts(Call call) throws IOException {
        Session session = backend.session(call);
        if (session == null) return null;
        return BackendServer.page(BackendServer.list(session.user, "receipts"), call);
    }

    /** The newest receipt, or the literal null when the user has none. */
    private Object latest(Call call) throws IOException {
        Session session = backend.session(call);
        if (session == null) return null;
        JsonArray receipts = BackendServer.list(session.user, "receipts");
        return receipts.isEmpty() ? "null" : receipts.get(0);
    }
}
