package app.zenretec;

import app.model.Pump;
import app.model.Station;

/**
 * Receives the results of the favourite and pump reservation requests (StationFillingApi).
 */
public interface StationFillingListener {
    boolean isActive();

    void showSuccess(String message);

    void showError();

    /**
     * The pump is reserved once the card payment page at url is paid; token identifies the payment.
     */
    void onRedirect(Station station, Pump pump, String token, String url);

    void onReserved(Station station, Pump pump, boolean requestMileage);

    /**
     * @param message the server's JSON answer, or a readable text when isLocal is true.
     */
    void showMessage(String message, boolean isLocal);
}
