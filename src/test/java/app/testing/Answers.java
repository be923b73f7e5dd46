package app.testing;

import android.content.Context;

import androidx.lifecycle.LiveData;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.login.SessionCallback;
import app.model.LoginResponse;
import app.util.Preferences;

/**
 * Stands in for the screens: as(type) gives a listener of that type whose calls are recorded as
 * the method name followed by the arguments; its boolean questions (isActive ...) answer true.
 */
public class Answers {
    private final List<Object[]> calls = new ArrayList<>();

    public <T> T as(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getReturnType() == boolean.class) return true;
            List<Object> call = new ArrayList<>();
            call.add(method.getName());
            if (args != null) call.addAll(Arrays.asList(args));
            synchronized (calls) {
                calls.add(call.toArray());
            }
            return null;
        }));
    }

    /** The next call, waiting for it. */
    public Object[] next() {
        Backend.await(() -> {
            synchronized (calls) {
                return !calls.isEmpty();
            }
        });
        synchronized (calls) {
            return calls.remove(0);
        }
    }

    /** The value the LiveData will hold, waiting for it. */
    public static <T> T value(LiveData<T> data) {
        Backend.await(() -> data.getValue() != null);
        return data.getValue();
    }

    /** Logs the user in with the login API and keeps the tokens, as the login screen does. */
    public static void logIn(Context context, String user, String password) {
        Answers answers = new Answers();
        new app.api.LoginApi(answers.as(SessionCallback.class), context).logIn(user, password, false);
        LoginResponse response = (LoginResponse) answers.next()[1];
        Preferences.putString(context, "access_token", response.getAccessToken());
        Preferences.putString(context, "refresh_token", response.getRefreshToken());
    }
}
