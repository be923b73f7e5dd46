package app.station.select;

import app.model.Station;

/**
 * Receives the result of an indoor reservation (ReservationService).
 */
public interface ReservationListener {
    boolean isActive();

    /**
     * @param matchCode the code the till scans to find the reservation.
     */
    void showReservation(Station station, String matchCode, boolean requestMileage);

    /**
     * @param message an error code from the server, or a readable text when isLocal is true.
     */
    void showMessage(String message, boolean isLocal);
}
