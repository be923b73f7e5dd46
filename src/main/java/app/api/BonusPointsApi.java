package app.api;

import android.content.Context;

import com.polsat.stacjeneso.R;

import i1.e_2;
import i1.n_2;
import i1.u_2;

import j1.o_2;

import app.bonus.BonusPointsCallback;

import app.model.ErrorInfo;

public class BonusPointsApi {

    /**
     * Nothing is sent while the callback is inactive.
     */
    public static void fetchBonusPoints(Context context, BonusPointsCallback refreshInterface, String suffix) {
        if (refreshInterface.isActive()) {
            // suffix is appended directly, so it must include any separator it needs.
            String url = "" + context.getResources().getString(R.string.bonus_points_url) + suffix;
            n_2<String> request = new j1.n_2(0,
                    url, response -> handleBonusResponse(refreshInterface, response),
                    error -> handleBonusError(refreshInterface, error) ) {
            };

            request.V(new e_2(context.getResources()
                    .getInteger(R.integer.default_timeout), 0, 0));
            o_2.a(context.getApplicationContext()).a(request);
        }
    }

    private static void handleBonusResponse(BonusPointsCallback refreshInterface, String response) {
        if (refreshInterface.isActive()) {
            try {
                // The raw body is passed on unparsed. If onBonusPointsResult throws, it is called
                // a second time with the exception as the error.
                refreshInterface.onBonusPointsResult(response, null);
            } catch (Exception e) {
                refreshInterface.onBonusPointsResult(null, new ErrorInfo(null, e));
            }
        }
    }

    private static void handleBonusError(BonusPointsCallback refreshInterface, u_2 error) {
        if (refreshInterface.isActive()) {
            refreshInterface.onBonusPointsResult(null, new ErrorInfo(null, error));
        }
    }
}
