package app.api;

import android.content.Context;

import com.polsat.stacjeneso.R;

import i1.a_2;
import i1.e_2;
import i1.u_2;

import j1.n_2;

import java.util.HashMap;
import java.util.Map;

import app.host.NavigationCallback;

import app.util.PaymentMethods;
import app.util.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

import app.mileage.MileageCallbacks;

import app.network.RequestDispatcher;

/**
 * Authorizes a mileage card. On success the PIN screen is opened, carrying the caller's
 * requestCode.
 */
public class MileageAuthorizationApi {
    private Context context;
    private MileageCallbacks view;

    public MileageAuthorizationApi(MileageCallbacks view, Context context) {
        this.context = context;
        this.view = view;
    }

    private String getAccessToken() {
        return Preferences.getString(context, "access_token");
    }

    /**
     * requestCode is passed unchanged to openPinFragment. A missing "Status" key raises
     * JSONException, which is reported as a JSON error.
     */
    private void handleMileageResponse(int requestCode, String response) {
        // An empty body passes true, as the JSON and server errors do. The raw reply for a
        // non-success status passes false.
        if (!response.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String status = jsonObject.getString("Status");
                if (status.equals("success")) {
                    if (view.isActive()) {
                        view.openPinFragment(requestCode);
                    }
                } else {
                    if (view.isActive()) {
                        view.onTransactionResult(response, false);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (view.isActive()) {
                    view.onTransactionResult(context.getResources().getString(R.string.json_error_text), true);
                }
            }
        } else {
            if (view.isActive()) {
                view.onTransactionResult(context.getResources().getString(R.string.empty_response_message), true);
            }
        }
    }

    private void handleMileageError(u_2 error) {
        // For a_2 errors, context must implement NavigationCallback or the cast throws.
        // view.isActive() is not checked on this path.
        if (error instanceof a_2) {
            ((NavigationCallback) context).onBack();
        } else if (view.isActive()) {
            view.onTransactionResult(context.getResources().getString(R.string.server_error_title), true);
        }
    }

    public void authorizeMileageCard(final int requestCode) {
        if (view.isActive()) {
            String url = "" + PaymentMethods.BASE_URL + "/api/controllers/filling/AuthorizeMileageCard";
            n_2 stringRequest = new n_2(0,
                    url, response -> handleMileageResponse(requestCode, response),
                    error -> handleMileageError(error)) {
                @Override
                public Map<String, String> y() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Cookie", "ASP_COOKIE=" + getAccessToken());
                    return params;
                }
            };
            stringRequest.V(new e_2(context.getResources()
                    .getInteger(R.integer.default_timeout), 0, 0.0f));
            RequestDispatcher.INSTANCE.addRequest(context, stringRequest);
        }
    }
}
