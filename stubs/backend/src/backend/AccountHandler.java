/*
 * Backend stand-in: account endpoints (login with password, guest or refresh token, logout,
 * registration, forgotten and changed password, payment method).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import backend.BackendServer.Call;
import backend.BackendServer.Session;

class AccountHandler {
    private final BackendServer backend;
    private final Random random = new Random();

    AccountHandler(BackendServer backend) {
        this.backend = backend;
        backend.route("controllers/account/login", this::login);
        backend.route("controllers/account/LogInGuest", this::logInGuest);
        backend.route("controllers/account/DeleteSession", this::deleteSession);
        backend.route("controllers/account/RegisterCustomer", this::register);
        backend.route("controllers/account/SendForgotPasswordEmailWithCode", this::sendCode);
        backend.route("controllers/account/CheckCode", this::checkCode);
        backend.route("controllers/account/ChangeForgotPassword", this::changeForgotPassword);
        backend.route("controllers/user/EditPasswordWithoutEmail", this::editPassword);
        backend.route("controllers/account/ChangePaymentMethod", this::paymentMethod);
    }

    /** Password login, or a token refresh with GrantType=refresh_token. */
    private Object login(Call call) throws IOException {
        if (!backend.isClient(call)) return unauthorized(call);
        if (call.param("GrantType").equals("refresh_token")) {
            Session session = backend.sessionByRefreshToken(call.param("RefreshToken"));
            if (session == null) return unauthorized(call);
            return loginAnswer(backend.renew(session));
        }
        JsonObject user = backend.user(call.param("Username"));
        if (user == null || !user.get("password").getAsString().equals(call.param("Password"))) {
            Map<String, Object> answer = new HashMap<>();
            answer.put("result", "failed");
            answer.put("login", "Wrong user name or password.");
            return answer;
        }
        return loginAnswer(backend.openSession(user));
    }

    /** A guest session for the device; the device id is the guest's user name. */
    private Object logInGuest(Call call) throws IOException {
        if (!backend.isClient(call)) return unauthorized(call);
        if (call.param("Username").isEmpty()) {
            Map<String, Object> answer = new HashMap<>();
            answer.put("result", "failed");
            answer.put("login", "No device id.");
            return answer;
        }
        JsonObject guest = new JsonObject();
        guest.addProperty("username", call.param("Username"));
        guest.addProperty("accountType", "Guest");
        return loginAnswer(backend.openSession(guest));
    }

    private Object loginAnswer(Session session) {
        JsonObject answer = session.user.deepCopy();
        answer.remove("password");
        answer.remove("paymentType");
        answer.remove("cards");
        answer.remove("fleetCards");
        answer.addProperty("result", "success");
        answer.addProperty("accessToken", session.accessToken);
        answer.addProperty("refreshToken", session.refreshToken);
        // the status of the user's open transaction; the app opens the screen for it (NONE: the stations)
        backend.fillings.describeOpen(session.user, answer);
        if (!answer.has("transactionStatus")) answer.addProperty("transactionStatus", "NONE");
        if (!answer.has("modules")) answer.add("modules", new JsonArray());
        return answer;
    }

    private Object deleteSession(Call call) throws IOException {
        Session session = backend.session(call);
        if (session == null) return null;
        backend.close(session);
        return BackendServer.answer(true, "Logged out.");
    }

    /** On failure Message is the code the registration screen knows. */
    private Object register(Call call) {
        String email = call.param("Email");
        String password = call.param("Password");
        if (backend.user(email) != null) return BackendServer.answer(false, "EMAIL_IN_USE");
        if (!password.equals(call.param("ConfirmPassword"))) return BackendServer.answer(false, "WRONG_CONFIRM_PASSWORD");
        if (!email.contains("@") || call.param("FirstName").isEmpty() || call.param("LastName").isEmpty()
                || !isValidPassword(password)) {
            return BackendServer.answer(false, "INVALID_MODEL");
        }
        JsonObject user = new JsonObject();
        user.addProperty("username", email);
        user.addProperty("password", password);
        user.addProperty("email", email);
        user.addProperty("firstName", call.param("FirstName"));
        user.addProperty("lastName", call.param("LastName"));
        user.addProperty("userGuid", UUID.randomUUID().toString());
        user.addProperty("accountType", "Customer");
        user.addProperty("paymentType", call.param("CardNumber").isEmpty() ? "OTHER_PAYMENT" : "FUEL_CARD_PAYMENT");
        backend.data.getAsJsonArray("users").add(user);
        return BackendServer.answer(true, "Your account was created.");
    }

    /** Mails a six-digit code that allows one password reset. */
    private Object sendCode(Call call) {
        JsonObject user = backend.user(call.param("UserName"));
        if (user == null) return BackendServer.answer(false, "No account with this user name.");
        String code = String.format("%06d", random.nextInt(1_000_000));
        user.addProperty("resetCode", code);
        user.remove("resetAllowed");
        backend.mail(user.get("email").getAsString(), "Your password reset code is " + code);
        return BackendServer.answer(true, "A code was sent to your e-mail address.");
    }

    private Object checkCode(Call call) {
        JsonObject user = backend.user(call.param("UserName"));
        if (user == null || !user.has("resetCode") || !user.get("resetCode").getAsString().equals(call.param("Code"))) {
            return BackendServer.answer(false, "The code is not valid.");
        }
        user.remove("resetCode");
        user.addProperty("resetAllowed", true);
        return BackendServer.answer(true, "The code is valid. Please choose a new password.");
    }

    private Object changeForgotPassword(Call call) {
        JsonObject user = backend.user(call.param("UserName"));
        if (user == null || !user.has("resetAllowed")) {
            return BackendServer.answer(false, "Please ask for a new code first.");
        }
        Object refused = refuseNewPassword(call.param("Password"), call.param("ConfirmPassword"));
        if (refused != null) return refused;
        user.remove("resetAllowed");
        user.addProperty("password", call.param("Password"));
        return BackendServer.answer(true, "Your password was changed.");
    }

    private Object editPassword(Call call) throws IOException {
        Session session = backend.session(call);
        if (session == null) return null;
        JsonObject user = session.user;
        if (!user.has("password") || !user.get("password").getAsString().equals(call.param("OldPassword"))) {
            return BackendServer.answer(false, "The current password is wrong.");
        }
        Object refused = refuseNewPassword(call.param("NewPassword"), call.param("ConfirmPassword"));
        if (refused != null) return refused;
        user.addProperty("password", call.param("NewPassword"));
        return BackendServer.answer(true, "Your password was changed.");
    }

    /** The account's payment method (FUEL_CARD_PAYMENT or OTHER_PAYMENT). */
    private Object paymentMethod(Call call) throws IOException {
        Session session = backend.session(call);
        if (session == null) return null;
        JsonObject answer = new JsonObject();
        answer.addProperty("Status", "success");
        answer.add("PaymentType", session.user.get("paymentType"));
        return answer;
    }

    private Object refuseNewPassword(String password, String confirmPassword) {
        if (!password.equals(confirmPassword)) return BackendServer.answer(false, "The passwords do not match.");
        if (!isValidPassword(password)) {
            return BackendServer.answer(false, "The password needs at least 8 characters with letters and digits.");
        }
        return null;
    }

    /** The app's rule (AppSettings.isValidPassword): 8 characters or more, letters and digits. */
    private static boolean isValidPassword(String password) {
        return password.length() >= 8 && password.matches(".*[A-Za-z].*") && password.matches(".*[0-9].*");
    }

    private static Object unauthorized(Call call) throws IOException {
        BackendServer.send(call.exchange, 401, "");
        return null;
    }
}
