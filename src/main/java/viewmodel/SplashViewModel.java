package viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.api.LoginApi;
import app.login.SessionCallback;
import app.model.ErrorInfo;
import app.model.LoginResponse;
import app.model.NewsResult;
import app.model.ResourceStatus;
import app.util.Preferences;

/**
 * Logs the stored user in again at start: a guest through the guest login, anyone else with the
 * user name and password of the last login. The outcome arrives in loginResult; on success the new
 * tokens are stored, as the login screen does.
 */
public class SplashViewModel extends AndroidViewModel implements SessionCallback {

    public final MutableLiveData<NewsResult<LoginResponse>> loginResult = new MutableLiveData<>();

    public SplashViewModel(Application application) {
        super(application);
    }

    public void autoLogin() {
        LoginApi loginApi = new LoginApi(this, getApplication());
        if (Preferences.getBoolean(getApplication(), "guest_mode_active")) {
            loginApi.logInGuest();
        } else {
            loginApi.logIn(Preferences.getString(getApplication(), "last_login_username"),
                    Preferences.getString(getApplication(), "last_login_password"), false);
        }
    }

    @Override
    public void onGuestLoginResult(LoginResponse response, ErrorInfo errorInfo) {
        onLoginResult(response, errorInfo);
    }

    @Override
    public void onLoginResult(LoginResponse response, ErrorInfo errorInfo) {
        if (response == null) {
            loginResult.setValue(new NewsResult<>(ResourceStatus.ERROR, null, null));
            return;
        }
        if ("success".equals(response.getResult())) {
            Preferences.putString(getApplication(), "access_token", response.getAccessToken());
            Preferences.putString(getApplication(), "refresh_token", response.getRefreshToken());
        }
        loginResult.setValue(new NewsResult<>(ResourceStatus.SUCCESS, response, null));
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
