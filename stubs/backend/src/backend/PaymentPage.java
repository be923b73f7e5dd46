/*
 * Backend stand-in: the card payment page (billing stand-in). A reservation of a user who pays by
 * card, and a card registration, open a page under a token; the app shows the page and reads the
 * outcome from where it ends: GET /api/payment/Page/<token> redirects to .../<token>/success when
 * the payment was made, else to .../<token>/fail. Nothing on the page pays: only a test's own call
 * BackendServer.setPaid(token) does.
 */
package backend;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import backend.BackendServer.Call;

class PaymentPage {
    private final BackendServer backend;
    private final Map<String, JsonObject> owners = new HashMap<>();
    private final Map<String, String> purposes = new HashMap<>();
    private final Set<String> paid = new HashSet<>();

    PaymentPage(BackendServer backend) {
        this.backend = backend;
        backend.route("payment/Page", this::page);
    }

    /** A new page for the user, for a purpose ("filling", "alias"); answers its token. */
    String open(JsonObject user, String purpose) {
        String token = UUID.randomUUID().toString();
        owners.put(token, user);
        purposes.put(token, purpose);
        return token;
    }

    String url(String token) {
        return backend.url() + "/api/payment/Page/" + token;
    }

    /** True when the token is the user's open page for this purpose. */
    boolean isOpen(String token, JsonObject user, String purpose) {
        return owners.get(token) == user && purpose.equals(purposes.get(token));
    }

    boolean isPaid(String token) {
        return paid.contains(token);
    }

    void close(String token) {
        owners.remove(token);
        purposes.remove(token);
        paid.remove(token);
    }

    void setPaid(String token) {
        if (owners.containsKey(token)) paid.add(token);
    }

    private Object page(Call call) throws IOException {
        String token = call.rest.split("/")[0];
        if (!owners.containsKey(token)) return "<html><body>Unknown payment.</body></html>";
        if (call.rest.endsWith("/success")) return "<html><body>Payment made.</body></html>";
        if (call.rest.endsWith("/fail")) return "<html><body>Payment not made.</body></html>";
        call.exchange.getResponseHeaders().set("Location", url(token) + (isPaid(token) ? "/success" : "/fail"));
        BackendServer.send(call.exchange, 302, "");
        return null;
    }
}
