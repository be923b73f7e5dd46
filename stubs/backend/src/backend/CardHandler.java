/*
 * Backend stand-in: the user's cards. Fleet cards come from the data file; payment cards are
 * registered as aliases through the card payment page (AliasInsert opens it, AliasAssertInsert
 * adds the card once it was paid there). One card of each kind is the default. Bonus points are
 * asked by card number, without a session.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Random;

import backend.BackendServer.Call;
import backend.BackendServer.Session;

class CardHandler {
    private final BackendServer backend;
    private final PaymentPage payments;
    private final Random random = new Random();

    CardHandler(BackendServer backend, PaymentPage payments) {
        this.backend = backend;
        this.payments = payments;
        backend.route("controllers/card/GetCardsForUser", this::cardList);
        backend.route("controllers/user/GetUserCards", this::userCards);
        backend.route("payment/AliasInsert", this::aliasInsert);
        backend.route("payment/AliasAssertInsert", this::aliasAssertInsert);
        backend.route("payment/AliasDefault", call -> setDefault(call, "cards", "alias", call.param("CardAlias")));
        backend.route("controllers/card/SetCardDefault", call -> setDefault(call, null, "cardId", call.param("ModelGuid")));
        backend.route("payment/AliasDelete", this::aliasDelete);
        backend.route("controllers/card/GetBonusPoints", this::bonusPoints);
    }

    /** {"cards": payment cards, "fleetCards": fleet cards}, as the app's CardList reads it. */
    private Object cardList(Call call) throws IOException {
        Session session = backend.session(call);
        if (session == null) return null;
        JsonObject answer = new JsonObject();
        answer.add("cards", shown(BackendServer.list(session.user, "cards")));
        answer.add("fleetCards", shown(BackendServer.list(session.user, "fleetCards")));
        return answer;
    }

    private Object userCards(Call call) throws IOException {
        Session session = backend.session(call);
        if (session == null) return null;
        return shown(BackendServer.list(session.user, "fleetCards"));
    }

    private Object aliasInsert(Call call) throws IOException {
        Session session = backend.session(call);
        if (session == null) return null;
        String token = payments.open(session.user, "alias");
        JsonObject answer = result("success");
        answer.addProperty("token", token);
        answer.addProperty("redirectUrl", payments.url(token));
        return answer;
    }

    /** Adds the card registered on the payment page of Token, once that page was paid. */
    private Object aliasAssertInsert(Call call) throws IOException {
        Session session = backend.session(call);
        if (session == null) return null;
        String token = call.param("Token");
        if (!payments.isOpen(token, session.user, "alias") || !payments.isPaid(token)) return result("failure");
        payments.close(token);
        JsonArray cards = BackendServer.list(session.user, "cards");
        JsonObject card = new JsonObject();
        String last4 = String.format("%04d", random.nextInt(10_000));
        card.addProperty("cardId", "al-" + token.substring(0, 8));
        card.addProperty("alias", "alias-" + token.substring(0, 8));
        card.addProperty("cardToken", token);
        card.addProperty("cardNumber", "xxxx xxxx xxxx " + last4);
        card.addProperty("holderName", session.user.get("firstName").getAsString() + " " + session.user.get("lastName").getAsString());
        card.addProperty("expiryDate", LocalDate.now().plusYears(3).toString());
        card.addProperty("isDefault", false);
        cards.add(card);
        if (call.param("IsDefault").equals("true") || cards.size() == 1) makeDefault(cards, card);
        return result("success");
    }

    /** Makes the card with this field value the default of its list (kind, or either list when null). */
    private Object setDefault(Call call, String kind, String field, String value) throws IOException {
        Session session = backend.session(call);
        if (session == null) return null;
        for (String list : kind != null ? new String[]{kind} : new String[]{"fleetCards", "cards"}) {
            JsonArray cards = BackendServer.list(session.user, list);
            JsonObject card = find(cards, field, value);
            if (card != null) {
                makeDefault(cards, card);
                return result("success");
            }
        }
        return result("failure");
    }

    /** Removes the payment card; when it was the default, the first one left becomes the default. */
    private Object aliasDelete(Call call) throws IOException {
        Session session = backend.session(call);
        if (session == null) return null;
        JsonArray cards = BackendServer.list(session.user, "cards");
        JsonObject card = find(cards, "alias", call.param("CardAlias"));
        if (card == null) return result("failure");
        cards.remove(card);
        if (card.get("isDefault").getAsBoolean() && !cards.isEmpty()) makeDefault(cards, cards.get(0).getAsJsonObject());
        return result("success");
    }

    private Object bonusPoints(Call call) {
        for (JsonElement user : backend.data.getAsJsonArray("users")) {
            JsonObject card = find(BackendServer.list(user.getAsJsonObject(), "fleetCards"), "cardNumber", call.param("CardNumber"));
            if (card != null) {
                JsonObject answer = new JsonObject();
                answer.add("CardNumber", card.get("cardNumber"));
                answer.addProperty("Points", card.has("bonusPoints") ? card.get("bonusPoints").getAsInt() : 0);
                return answer;
            }
        }
        return "null";
    }

    private static void makeDefault(JsonArray cards, JsonObject card) {
        for (JsonElement other : cards) other.getAsJsonObject().addProperty("isDefault", other == card);
    }

    private static JsonObject find(JsonArray cards, String field, String value) {
        for (JsonElement card : cards) {
            JsonObject candidate = card.getAsJsonObject();
            if (candidate.has(field) && candidate.get(field).getAsString().equals(value)) return candidate;
        }
        return null;
    }

    /** The cards as the app gets them: without PIN, last mileage and bonus points. */
    private static JsonArray shown(JsonArray cards) {
        JsonArray shown = new JsonArray();
        for (JsonElement card : cards) {
            JsonObject copy = card.getAsJsonObject().deepCopy();
            copy.remove("pin");
            copy.remove("lastMileage");
            copy.remove("bonusPoints");
            shown.add(copy);
        }
        return shown;
    }

    private static JsonObject result(String status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        return answer;
    }
}
