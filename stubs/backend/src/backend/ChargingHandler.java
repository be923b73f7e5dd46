/*
 * Backend stand-in: charging points. OICP points are started and stopped remotely by station and
 * EVSE (AuthorizeRemoteStart/Stop, the stop naming the transaction); OCHP points are first selected
 * (SelectEvse gives a direct id) and then started and stopped by that id. Only an Available point
 * starts; stopping writes the receipt (the point's energy at its price).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import backend.BackendServer.Call;
import backend.BackendServer.Session;

class ChargingHandler {
    private static final class Charge {
        final String guid = UUID.randomUUID().toString();
        final String started = BackendServer.now();
        JsonObject user;
        JsonObject station;
        JsonObject point;
    }

    private final BackendServer backend;
    private final ReceiptHandler receipts;
    private final Map<String, Charge> byGuid = new HashMap<>();
    private final Map<String, Charge> byDirectId = new HashMap<>();

    ChargingHandler(BackendServer backend, ReceiptHandler receipts) {
        this.backend = backend;
        this.receipts = receipts;
        backend.route("controllers/charging/GetChargingPoints", this::points);
        backend.route("controllers/charging/AuthorizeRemoteStart", this::remoteStart);
        backend.route("controllers/charging/SelectEvse", this::selectEvse);
        backend.route("controllers/charging/StartCharging", this::start);
        backend.route("controllers/charging/StopCharging", call -> stop(call, byDirectId.get(call.param("DirectId"))));
        backend.route("controllers/charging/AuthorizeRemoteStop", call -> {
            Charge charge = byGuid.get(call.param("TransactionGuid"));
            boolean same = charge != null && charge.point.get("evseId").getAsString().equals(call.param("EvseId"));
            return stop(call, same ? charge : null);
        });
    }

    private Object points(Call call) throws IOException {
        if (backend.session(call) == null) return null;
        JsonObject station = backend.station("id", call.param("StationGuid"));
        return station != null && station.has("chargingPoints") ? station.getAsJsonArray("chargingPoints") : new JsonArray();
    }

    private Object remoteStart(Call call) throws IOException {
        Session session = backend.session(call);
        if (session == null) return null;
        Charge charge = reserve(session.user, call.param("EvseId"));
        if (charge == null || !charge.station.get("id").getAsString().equals(call.param("StationGuid"))) {
            return failure("The charging point is not available.");
        }
        charge.point.addProperty("status", "Charging");
        byGuid.put(charge.guid, charge);
        JsonObject answer = BackendServer.status("success");
        answer.addProperty("TransactionGuid", charge.guid);
        return answer;
    }

    private Object selectEvse(Call call) throws IOException {
        Session session = backend.session(call);
        if (session == null) return null;
        Charge charge = reserve(session.user, call.param("EvseId"));
        if (charge == null) return failure("The charging point is not available.");
        charge.point.addProperty("status", "Reserved");
        String directId = UUID.randomUUID().toString();
        byDirectId.put(directId, charge);
        JsonObject answer = BackendServer.status("success");
        answer.addProperty("DirectId", directId);
        return answer;
    }

    private Object start(Call call) throws IOException {
        Session session = backend.session(call);
        if (session == null) return null;
        Charge charge = byDirectId.get(call.param("DirectId"));
        if (charge == null || charge.user != session.user || !charge.point.get("status").getAsString().equals("Reserved")) {
            return failure("This charging point was not selected.");
        }
        charge.point.addProperty("status", "Charging");
        return BackendServer.status("success");
    }

    private Object stop(Call call, Charge charge) throws IOException {
        Session session = backend.session(call);
        if (session == null) return null;
        if (charge == null || charge.user != session.user || !charge.point.get("status").getAsString().equals("Charging")) {
            return failure("No charging runs here.");
        }
        charge.point.addProperty("status", "Available");
        byGuid.values().remove(charge);
        byDirectId.values().remove(charge);
        JsonObject product = charge.point.getAsJsonArray("fuelPrices").get(0).getAsJsonObject();
        double energy = charge.point.has("fillVolume") ? charge.point.get("fillVolume").getAsDouble() : 1;
        String text = String.format(Locale.US, "%s%nCharging point %s  %s%n%.2f %s x %s %s%nTotal %.2f EUR",
                charge.station.get("name").getAsString(), charge.point.get("number").getAsString(),
                product.get("name").getAsString(), energy, product.get("unit").getAsString(),
                product.get("price").getAsString(), product.get("currency").getAsString(),
                Math.round(energy * product.get("price").getAsDouble() * 100) / 100.0);
        receipts.add(session.user, charge.guid, "Charging", charge.started, text, "Completed");
        return BackendServer.status("success");
    }

    /** A charge of the user at the Available point with this EVSE id, or null. */
    private Charge reserve(JsonObject user, String evseId) {
        for (JsonElement station : backend.data.getAsJsonArray("stations")) {
            if (!station.getAsJsonObject().has("chargingPoints")) continue;
            for (JsonElement point : station.getAsJsonObject().getAsJsonArray("chargingPoints")) {
                JsonObject candidate = point.getAsJsonObject();
                if (candidate.get("evseId").getAsString().equals(evseId)
                        && candidate.get("status").getAsString().equals("Available")) {
                    Charge charge = new Charge();
                    charge.user = user;
                    charge.station = station.getAsJsonObject();
                    charge.point = candidate;
                    return charge;
                }
            }
        }
        return null;
    }

    private static JsonObject failure(String message) {
        JsonObject answer = BackendServer.status("failure");
        answer.addProperty("Message", message);
        return answer;
    }
}
